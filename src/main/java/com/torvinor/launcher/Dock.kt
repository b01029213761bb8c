package com.torvinor.launcher

import android.content.Context
import android.content.SharedPreferences

/** 하단 도크 설정: 고정 앱 최대 [MAX]개 + 교통정보(네비) 버튼이 따로 발동할 단일 앱.
 *  앱 식별: [AppEntry.key] 목록. */
class Dock(context: Context) {
    private val prefs = context.getSharedPreferences("dock", Context.MODE_PRIVATE)

    /**
     * Keys are stored newline-separated. A missing or empty value gives an empty list.
     */
    fun keys(): List<String> = (prefs.getString(KEY, "") ?: "")
        .split('\n').filter { it.isNotBlank() }

    fun isPinned(key: String) = keys().contains(key)

    /** 추가/해제 토글. 최대 8개. */
    fun toggle(key: String) {
        val cur = keys().toMutableList()
        if (!cur.remove(key)) {
            // At MAX a new key is silently ignored. Removing a key always works.
            if (cur.size >= MAX) return          // 최대 8 — 무시
            cur.add(key)
        }
        save(cur)
    }

    /** 첫 실행: 아직 한 번도 저장된 적 없으면 기본 1셋을 채운다.
     *  한 번 저장하면(비어도) 다시 시드하지 않아, 사용자가 전부 지워도 유지된다. */
    fun seedIfEmpty(all: List<AppEntry>) {
        if (prefs.contains(KEY)) return
        val want = listOf("youtube", "chrome", "music", "map", "navi", "tmap")  // 자주 쓰는 앱
        // Matches are case-insensitive substrings of package or label. The result follows the
        // order of all, not want.
        val picked = all.filter { e -> want.any { e.packageName.contains(it, true) || e.label.contains(it, true) } }
        save(picked.map { it.key }.take(MAX))
    }

    /** 교통정보(지도/네비) 버튼이 여는 단일 앱 키. 미지정이면 설치된 내비를 자동 선정. */
    fun getNavKey(): String? = prefs.getString(NAV, null)
    /**
     * Passing null removes the stored key.
     */
    fun setNavKey(v: String?) { prefs.edit().putString(NAV, v).apply() }

    /** 교통정보에 쓸 앱을 해석 — 지정 키가 있으면 그것, 없으면 T맵→카카오→네이버 순 자동. */
    fun navEntry(all: List<AppEntry>): AppEntry? {
        // A stored key whose app is absent falls through to the automatic choice.
        getNavKey()?.let { k -> all.firstOrNull { it.key == k }?.let { return it } }
        val order = listOf("tmap", "kakao", "naver", "navi", "map", "amap")
        // Earlier hints win. The first entry matching a hint is returned.
        for (h in order) {
            all.firstOrNull { e -> e.packageName.contains(h, true) || e.label.contains(h, true) }
                ?.let { return it }
        }
        return null
    }

    private fun save(list: List<String>) {
        prefs.edit().putString(KEY, list.joinToString("\n")).apply()
    }

    /** 도크 설정 통째 저장. */
    fun setKeys(list: List<String>) = save(list)

    companion object {
        const val MAX = 8
        private const val KEY = "pinned"
        private const val NAV = "nav"
    }
}
