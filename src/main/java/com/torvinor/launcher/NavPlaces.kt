/*
 * Keeps a home slot, a work slot and a list of searched or visited places in a private
 * SharedPreferences file, each stored as JSON. Each list operation reads the whole list through
 * all(), edits it in memory, then writes it back through save(), which trims old non-favorites.
 * Two places count as one when Nav.dist between their coordinates is below 30, so repeat visits
 * update an existing entry.
 */
package com.torvinor.launcher

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** 家/公司 + 常去地点（最近 + 收藏），本地持久化；按坐标近似判重（距离小于 30 视为同一处）。 */
class NavPlaces(context: Context) {
    data class Spot(val name: String, val address: String, val lat: Double, val lon: Double,
                    val count: Int = 0, val lastAt: Long = 0, val fav: Boolean = false) {
        fun toPlace() = Nav.Place(name, address, lat, lon)
        fun json() = JSONObject().apply {
            put("name", name); put("address", address); put("lat", lat); put("lon", lon)
            put("count", count); put("lastAt", lastAt); put("fav", fav)
        }
        companion object {
            fun of(o: JSONObject) = Spot(o.optString("name"), o.optString("address"),
                o.optDouble("lat"), o.optDouble("lon"), o.optInt("count"),
                o.optLong("lastAt"), o.optBoolean("fav"))
            fun of(p: Nav.Place) = Spot(p.name, p.address, p.lat, p.lon)
        }
    }

    private val prefs = context.applicationContext.getSharedPreferences("nav_places", Context.MODE_PRIVATE)

    // 家/公司（专属槽位）
    var home: Spot?
        get() = one("home")
        set(v) = put("home", v)
    var work: Spot?
        get() = one("work")
        set(v) = put("work", v)

    /**
     * A missing key or unparsable JSON yields null, so a corrupt slot reads as unset.
     */
    private fun one(k: String) = prefs.getString(k, null)?.let { runCatching { Spot.of(JSONObject(it)) }.getOrNull() }
    private fun put(k: String, v: Spot?) {
        // Passing null clears the slot by removing its key.
        prefs.edit().apply { if (v == null) remove(k) else putString(k, v.json().toString()) }.apply()
    }

    // 搜到/选中过的地点；解析出错时保留已读出的部分。
    fun all(): MutableList<Spot> {
        val out = mutableListOf<Spot>()
        try {
            val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
            // If an element fails to parse, the entries added before it stay in out because the
            // catch swallows the error.
            for (i in 0 until arr.length()) out.add(Spot.of(arr.getJSONObject(i)))
        } catch (e: Throwable) {}
        return out
    }
    // 收藏全部保留，非收藏按时间保留最近 40 条。
    private fun save(list: List<Spot>) {
        // Favorites come first in stored order, then non-favorites newest first, capped at 40;
        // with 3 favorites and 45 others, 43 entries are saved.
        val arr = JSONArray()
        (list.filter { it.fav } + list.filter { !it.fav }.sortedByDescending { it.lastAt }.take(40))
            .forEach { arr.put(it.json()) }
        prefs.edit().putString("list", arr.toString()).apply()
    }

    /** 收藏夹（按名称排序） */
    fun favorites(): List<Spot> = all().filter { it.fav }.sortedBy { it.name }

    /** 最近 + 常去（排除家/公司），按次数、再按最近时间排序。 */
    fun frequent(limit: Int = 12): List<Spot> {
        val h = home; val w = work
        // Drops any spot within the match distance of home or work, then orders by count with
        // lastAt breaking ties.
        return all().filter { s -> !((h != null && same(s, h)) || (w != null && same(s, w))) }
            .sortedWith(compareByDescending<Spot> { it.count }.thenByDescending { it.lastAt })
            .take(limit)
    }

    /** 记录一次访问并累加次数。 */
    fun visited(p: Nav.Place) {
        val list = all(); val idx = list.indexOfFirst { same(it, Spot.of(p)) }
        val now = System.currentTimeMillis()
        // Only the first matching entry is updated, and it keeps its stored name and address.
        if (idx >= 0) list[idx] = list[idx].copy(count = list[idx].count + 1, lastAt = now)
        else list.add(0, Spot.of(p).copy(count = 1, lastAt = now))
        save(list)
    }

    /** 收藏/取消收藏；返回当前是否已收藏。 */
    fun toggleFav(p: Nav.Place): Boolean {
        val list = all(); val idx = list.indexOfFirst { same(it, Spot.of(p)) }
        // The result is true unless an existing entry was already a favorite; a new place is added
        // as a favorite with count 0.
        val now = !(idx >= 0 && list[idx].fav)
        if (idx >= 0) list[idx] = list[idx].copy(fav = now)
        else list.add(0, Spot.of(p).copy(lastAt = System.currentTimeMillis(), fav = true))
        save(list)
        return now
    }

    fun isFav(p: Nav.Place): Boolean = all().any { same(it, Spot.of(p)) && it.fav }

    /** 从列表中删除一条记录（坐标近似匹配）。 */
    fun remove(s: Spot) { save(all().filter { !same(it, s) }) }

    /**
     * The comparison is strict, so a distance of exactly 30 counts as a different place.
     */
    private fun same(a: Spot, b: Spot) = Nav.dist(a.lat, a.lon, b.lat, b.lon) < 30.0
}
