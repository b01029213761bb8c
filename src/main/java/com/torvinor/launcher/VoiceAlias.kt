/*
 * Holds a fixed table from item ids to Korean spoken phrases that a speech-recognition step might
 * hear for each item, and renders one display line per item that appends those phrases to its
 * label. The table is a read-only Map built once when the VoiceAlias object is first accessed, so
 * every call to line reads the same data and nothing writes to it afterward. Control takes one
 * path: a caller passes an id and a label, line looks the id up in map, and returns either the
 * label alone or the label followed by the joined aliases. The ids are plain lowercase strings,
 * grouped by car area only through comments. Because mapOf keeps insertion order, a repeated key
 * would silently keep only its last list.
 */
package com.torvinor.launcher

// 음성 인식 별칭 사전.
// 값 = 그 항목을 가리킨다고 해석할 만한 비정형 구어 문구 (STT 별칭 후보).
object VoiceAlias {

    // 항목 id -> 음성 별칭 목록
    val map: Map<String, List<String>> = mapOf(
        // ===== 도어 =====
        "lock" to listOf(
            "문 잠금", "도어락", "차문 잠가", "문 잠가",
            "락", "잠가", "문 열어", "언락", "잠금 해제"
        ),
        "trunk" to listOf(
            "트렁크 열어", "뒷문 열어", "짐칸", "트렁크", "짐칸 열어", "뒤 열어"
        ),
        "backdoorelec" to listOf(
            "전동 트렁크", "트렁크 자동"
        ),
        "childl" to listOf(
            "어린이 잠금 왼쪽", "차일드락 왼쪽", "왼쪽 어린이"
        ),
        "childr" to listOf(
            "어린이 잠금 오른쪽", "차일드락 오른쪽", "오른쪽 어린이"
        ),
        "autolock" to listOf(
            "주행 중 자동 잠금", "달리면 잠기게"
        ),
        "overspeed" to listOf(
            "속도 붙으면 잠금"
        ),
        "intellock" to listOf(
            "스마트키 잠금", "가까이 가면 잠금"
        ),
        "intelunlock" to listOf(
            "스마트키 해제", "다가가면 열림"
        ),
        "seatreturn" to listOf(
            "시트 물러남", "타고 내리기 편하게", "승하차 편의"
        ),
        "rearpanellock" to listOf(
            "뒷자리 버튼 잠금", "뒷좌석 조작 잠금"
        ),

        // ===== 창문 =====
        "winopen" to listOf(
            "창문 열어", "창문 다 열어", "윈도우 열어", "유리창 열어"
        ),
        "winclose" to listOf(
            "창문 닫아", "창문 다 닫아", "윈도우 닫아", "유리창 닫아"
        ),
        "winvent" to listOf(
            "창문 살짝", "환기", "살짝 열어"
        ),
        "rearwinlock" to listOf(
            "뒷창문 잠금", "뒷유리창 잠금"
        ),
        "mirror" to listOf(
            "미러 접어", "사이드미러 접어", "백미러 접어", "미러 펴",
            "거울 접어", "사이드 접어"
        ),
        "mirrorauto" to listOf(
            "미러 자동 접기", "주차하면 미러 접힘"
        ),
        "lockrise" to listOf(
            "잠그면 창문 닫힘", "잠글 때 창문 올림"
        ),
        "longpresswin" to listOf(
            "길게 눌러 창문", "창문 길게"
        ),
        "rain" to listOf(
            "비 오면 창문 닫기", "빗물 감지 창문"
        ),

        // ===== 선루프 =====
        "sunshade" to listOf(
            "선루프 가리개", "햇빛 가리개", "블라인드", "차양"
        ),

        // ===== 시트 =====
        "seatvent" to listOf(
            "통풍", "통풍 시트", "시트 통풍", "쿨링 시트",
            "엉덩이 시원", "시트 바람", "의자 바람", "등 시원하게", "땀 차"
        ),
        "seatheat" to listOf(
            "열선", "열선 시트", "시트 열선", "엉덩이 따뜻",
            "시트 따뜻하게", "히팅 시트", "의자 따뜻", "엉덩이 시려", "온열 시트"
        ),
        "seatventp" to listOf(
            "조수석 통풍", "옆자리 통풍", "동승석 통풍"
        ),
        "seatheatp" to listOf(
            "조수석 열선", "옆자리 열선", "동승석 열선"
        ),

        // ===== 핸들 =====
        "steer" to listOf(
            "핸들 따뜻하게", "핸들 열선", "스티어링 열선",
            "운전대 따뜻", "손 시려", "핸들 차가워"
        ),
        "steerauto" to listOf(
            "핸들 열선 자동"
        ),
        "dff" to listOf(
            "앞유리 성에", "앞유리 김서림", "성에 제거", "디포거",
            "앞창 김서림", "앞이 뿌예", "앞유리 흐려", "김 서렸어", "서리 제거"
        ),
        "dfr" to listOf(
            "뒷유리 열선", "뒷유리 성에", "뒷창 김서림", "미러 열선",
            "뒤가 안 보여", "뒷유리 흐려"
        ),
        "rearac" to listOf(
            "뒷자리 에어컨", "뒷좌석 에어컨", "뒷자리 바람"
        ),
        "windmode" to listOf(
            "바람 방향", "풍향 바꿔", "바람 어디로"
        ),

        // ===== 실내 공조 =====
        "maxcool" to listOf(
            "최대 냉방", "시원하게", "빵빵하게", "강냉방",
            "에어컨 세게", "찜통이야", "너무 더워", "빨리 시원하게"
        ),
        "antibac" to listOf(
            "에어컨 항균", "애프터블로우", "애프터 블로우",
            "에어컨 건조", "냄새 제거", "곰팡이 냄새", "에어컨 냄새"
        ),
        "cleanair" to listOf(
            "공기 청정", "공기 정화", "미세먼지"
        ),

        // ===== 무드등 =====
        "ambient" to listOf(
            "엠비언트", "앰비언트", "실내 조명", "무드등", "분위기 조명", "색깔 조명"
        ),
        "ambbright" to listOf(
            "무드등 밝기", "앰비언트 밝기"
        ),
        "ambdyn" to listOf(
            "무드등 움직임", "다이내믹 무드등"
        ),
        "ambrhythm" to listOf(
            "무드등 리듬", "음악 따라 무드등"
        ),
        "ambnight" to listOf(
            "밤에 무드등 약하게"
        ),

        // ===== 외부등 =====
        "headlight" to listOf(
            "전조등", "라이트", "헤드라이트", "불 켜고 가", "등 켜",
            "라이트 오토"
        ),
        "rearfog" to listOf(
            "하향등", "로우빔", "하향", "안개등", "포그램프"
        ),
        "rearfog2" to listOf(
            "뒷안개등", "리어 포그"
        ),
        "drl" to listOf(
            "주간등", "데이라이트", "DRL"
        ),
        "doorlight" to listOf(
            "도어 램프", "문 램프"
        ),
        "insidelight" to listOf(
            "실내등", "실내 불", "천장등", "룸램프", "독서등",
            "불 켜", "불 꺼", "어두워", "안에 불"
        ),
        "insidelightdoor" to listOf(
            "문 열면 불", "도어 연동 실내등", "문 열면 켜짐"
        ),
        "rlightrl" to listOf(
            "뒷자리 독서등 왼쪽", "뒷좌석 왼쪽 불", "운전석 뒤 독서등"
        ),
        "rlightrr" to listOf(
            "뒷자리 독서등 오른쪽", "뒷좌석 오른쪽 불", "조수석 뒤 독서등"
        ),
        "cargolight" to listOf(
            "트렁크 불", "짐칸 불"
        ),
        "welcome" to listOf(
            "웰컴 라이트", "마중 조명"
        ),
        "homelight" to listOf(
            "귀가등", "에스코트 라이트", "내리고 불 켜짐"
        ),

        // ===== 회생제동 / 동력 =====
        "regen" to listOf(
            "회생 제동", "회생", "브레이크 회생", "감속 회생", "리젠", "회생 강하게"
        ),
        "epedal" to listOf(
            "원 페달", "이페달", "한 발 운전"
        ),
        "pedalguard" to listOf(
            "페달 오조작", "급발진 방지"
        ),
        "learner" to listOf(
            "초보 모드", "초보 운전"
        ),
        "vsp" to listOf(
            "가상 엔진음", "저속 경고음", "보행자 경고음"
        ),

        // ===== 편의 =====
        "wiper" to listOf(
            "와이퍼 자동", "오토 와이퍼", "빗물 와이퍼"
        ),
        "v2l" to listOf(
            "브이투엘", "외부 전원", "전기 뽑기", "220 콘센트", "V2L",
            "전기 쓰게", "캠핑 전기"
        ),
        "preheat" to listOf(
            "배터리 예열", "겨울 예열"
        ),
        "keeptemp" to listOf(
            "배터리 온도 유지", "배터리 보온"
        ),
        "chargelimit" to listOf(
            "충전 제한", "몇 퍼센트까지", "충전 상한",
            "80까지만", "만충 말고"
        ),
        "aclimit" to listOf(
            "완속 충전 전류", "충전 암페어"
        ),
        "wireless" to listOf(
            "무선 충전", "폰 충전 패드", "핸드폰 충전", "충전 패드",
            "폰 안 되게", "무선충전 꺼"
        ),

        // ===== 안전 =====
        "beltwarn" to listOf(
            "안전벨트 경고음", "벨트 알림", "벨트 소리"
        ),
        "seatpos1" to listOf(
            "시트 1번", "내 자세", "운전석 1번", "시트 메모리 1", "1번 자세"
        ),
        "seatpos2" to listOf(
            "시트 2번", "운전석 2번", "시트 메모리 2", "2번 자세"
        ),
        "pseatpos1" to listOf(
            "조수석 1번", "옆자리 1번", "조수석 메모리 1"
        ),
        "pseatpos2" to listOf(
            "조수석 2번", "옆자리 2번", "조수석 메모리 2"
        ),
        "warnprecrash" to listOf(
            "충돌 예측", "예측 경고", "부딪힐 것 같으면"
        ),
        "warncross" to listOf(
            "교차 경고", "후방 교차", "옆에서 오는 차", "코너 경고"
        ),
        "warnfrontbrk" to listOf(
            "전방 제동 경고", "앞차 급정거", "앞차 브레이크"
        ),
        "warnctrlloss" to listOf(
            "차선 이탈", "차선 벗어남", "라인 이탈", "차선 경고"
        ),
        "warndooropen" to listOf(
            "문 열림 경고", "문 열렸다고", "도어 경고"
        ),
        "warncoll" to listOf(
            "충돌 경고", "추돌 경고"
        ),
        "warnaeb" to listOf(
            "긴급 제동", "자동 제동 경고"
        ),
        "warnisli" to listOf(
            "속도 제한 경고", "제한속도 알림", "과속 경고음"
        ),
        "tipsvoice" to listOf(
            "차량 알림 음성", "차 안내 음성", "알림음"
        ),
        "keytone" to listOf(
            "버튼 소리", "터치음", "조작음"
        )
    )

    // 라벨 한 줄 = "라벨 (이렇게도 말한다: a, b, c)" 형태로 합성
    fun line(id: String, label: String): String {
        // The id must match a key exactly, because Map lookup compares whole strings and is
        // case-sensitive. An id with no entry, such as an empty or misspelled one, makes line
        // return the label unchanged, with no parenthesized suffix. Callers can therefore pass
        // every item id without checking the table first. The elvis return leaves the function at
        // this point, so the formatting below runs only for ids that have an entry.
        val aliases = map[id] ?: return label
        // The aliases are joined in their list order with a comma and a space, then placed in
        // parentheses after the label. For example, line("epedal", "E-Pedal") finds three phrases
        // and yields "E-Pedal (이렇게도 말한다: 원 페달, 이페달, 한 발 운전)". A key mapped to an empty list would
        // still get the suffix, ending in a colon and a space before the closing parenthesis. No
        // entry here is empty, since every list holds at least one phrase.
        return "$label (이렇게도 말한다: ${aliases.joinToString(", ")})"
    }
}
