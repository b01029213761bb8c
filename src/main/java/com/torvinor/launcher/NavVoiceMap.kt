package com.torvinor.launcher

/**
 * 길안내 문구 → 미리 녹음한 안내음(거리 밴드 0/150/500) 매핑.
 * TTS 를 쓸 수 없을 때 NavVoice 가 이 음원으로 안내한다.
 */
object NavVoiceMap {

    // 턴문구(Nav 가 만든 문구) 에 이 글자가 들어 있으면 → 해당 파일명 앞부분(prefix) 사용
    // 앞에서부터 검사해 처음 맞는 것을 쓴다(예: "톨게이트"가 "출구"보다 먼저 검사되도록 MATCH 순서 유지)
    val MATCH: List<Pair<String, String>> = listOf(
        "유턴" to "uturn",
        "톨게이트" to "toll",
        "요금소" to "toll",
        "출구" to "hwy_out",
        "고속도로" to "hwy_in",
        "좌회전" to "left",
        "우회전" to "right",
        "왼쪽" to "keep_left",
        "오른쪽" to "keep_right",
        "직진" to "straight",
    )

    // prefix|밴드(0/150/500) → 안내음 리소스
    val clips: Map<String, Int> = mapOf(
        "uturn|500" to R.raw.nav_uturn_500, "uturn|150" to R.raw.nav_uturn_150, "uturn|0" to R.raw.nav_uturn_0,
        "toll|500" to R.raw.nav_toll_500, "toll|150" to R.raw.nav_toll_150, "toll|0" to R.raw.nav_toll_0,
        "hwy_out|500" to R.raw.nav_hwy_out_500, "hwy_out|150" to R.raw.nav_hwy_out_150, "hwy_out|0" to R.raw.nav_hwy_out_0,
        "hwy_in|500" to R.raw.nav_hwy_in_500, "hwy_in|150" to R.raw.nav_hwy_in_150, "hwy_in|0" to R.raw.nav_hwy_in_0,
        "left|500" to R.raw.nav_left_500, "left|150" to R.raw.nav_left_150, "left|0" to R.raw.nav_left_0,
        "right|500" to R.raw.nav_right_500, "right|150" to R.raw.nav_right_150, "right|0" to R.raw.nav_right_0,
        "keep_left|500" to R.raw.nav_keep_left_500, "keep_left|150" to R.raw.nav_keep_left_150, "keep_left|0" to R.raw.nav_keep_left_0,
        "keep_right|500" to R.raw.nav_keep_right_500, "keep_right|150" to R.raw.nav_keep_right_150, "keep_right|0" to R.raw.nav_keep_right_0,
        "straight|500" to R.raw.nav_straight_500, "straight|150" to R.raw.nav_straight_150, "straight|0" to R.raw.nav_straight_0,
    )

    /**
     * Unlike the turn clips, these two are passed straight to say() and are not looked up through
     * clips. Every prefix in MATCH needs all three "|500", "|150" and "|0" keys in clips, or the
     * missing bands fall back to a beep.
     */
    val DEST_NEAR = R.raw.nav_dest_near          // "목적지 부근입니다"
    /**
     * Any clip added here or to clips must also be listed in ALL, or preload() never loads it.
     */
    val ARRIVED = R.raw.nav_arrived              // "도착했습니다"

    /** 미리 불러둘 안내음 전부(preload) */
    val ALL: List<Int> = listOf(
        R.raw.nav_uturn_500, R.raw.nav_uturn_150, R.raw.nav_uturn_0,
        R.raw.nav_toll_500, R.raw.nav_toll_150, R.raw.nav_toll_0,
        R.raw.nav_hwy_out_500, R.raw.nav_hwy_out_150, R.raw.nav_hwy_out_0,
        R.raw.nav_hwy_in_500, R.raw.nav_hwy_in_150, R.raw.nav_hwy_in_0,
        R.raw.nav_left_500, R.raw.nav_left_150, R.raw.nav_left_0,
        R.raw.nav_right_500, R.raw.nav_right_150, R.raw.nav_right_0,
        R.raw.nav_keep_left_500, R.raw.nav_keep_left_150, R.raw.nav_keep_left_0,
        R.raw.nav_keep_right_500, R.raw.nav_keep_right_150, R.raw.nav_keep_right_0,
        R.raw.nav_straight_500, R.raw.nav_straight_150, R.raw.nav_straight_0,
        DEST_NEAR, ARRIVED,
    )

    /** 턴문구에 대응하는 prefix(파일명) — 없으면 null */
    fun keyOf(text: String): String? = MATCH.firstOrNull { text.contains(it.first) }?.second
}
