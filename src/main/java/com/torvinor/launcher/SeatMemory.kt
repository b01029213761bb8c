/*
 * Keeps seat readings in the private preferences file "seat", with keys built from a d (driver) or
 * p prefix plus the part index. save, load and clear handle one comma-joined IntArray per part.
 * observe widens a stored minimum and maximum per part, and pct and describe scale a reading into
 * that observed range.
 */
package com.torvinor.launcher

import android.content.Context
import android.content.SharedPreferences

/**
 * 좌석 값 기억. 부위별로 관측된 최솟값·최댓값을 모아 두고, 그 범위로 비율(%)을 계산해 표시한다.
 */
object SeatMemory {
    private val LABELS = listOf("등받이", "높이", "전후", "방석", "다리받침")

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("seat", Context.MODE_PRIVATE)

    /**
     * Saved arrays use keys such as "d0", while the range keys use "dmin0" and "dmax0", so the two
     * never collide.
     */
    private fun key(driver: Boolean, i: Int) = (if (driver) "d" else "p") + i
    private fun pct(ctx: Context, driver: Boolean, i: Int, x: Int): Int? {
        val p = prefs(ctx)
        val mn = p.getInt((if (driver) "d" else "p") + "min$i", Int.MAX_VALUE)
        val mx = p.getInt((if (driver) "d" else "p") + "max$i", Int.MIN_VALUE)
        // Returns null until observe has stored a minimum, or while max is not above min; after a
        // single observation mn equals mx, so this also prevents dividing by zero.
        if (mn == Int.MAX_VALUE || mx <= mn) return null
        // Example: mn 10, mx 60, x 35 gives 25*100/50 = 50; x 70 gives 120, which is clamped to
        // 100.
        return ((x - mn) * 100.0 / (mx - mn)).toInt().coerceIn(0, 100)
    }

    fun save(ctx: Context, driver: Boolean, i: Int, v: IntArray) {
        prefs(ctx).edit().putString(key(driver, i), v.joinToString(",")).apply()
    }

    fun clear(ctx: Context, driver: Boolean, i: Int) {
        prefs(ctx).edit().remove(key(driver, i)).apply()
    }

    fun load(ctx: Context, driver: Boolean, i: Int): IntArray? {
        val s = prefs(ctx).getString(key(driver, i), null)
        if (s.isNullOrBlank()) return null
        // Any element that is not an integer makes the whole load return null rather than a
        // partial array.
        return runCatching { s.split(",").map { it.trim().toInt() }.toIntArray() }.getOrNull()
    }

    /** 읽은 값들(MIN_VALUE면 미수신)을 부위별 관측 최솟/최댓값으로 누적한다. */
    fun observe(ctx: Context, driver: Boolean, v: IntArray) {
        val p = prefs(ctx); val ed = p.edit()
        for ((i, n) in v.withIndex()) {
            // Int.MIN_VALUE marks an unreceived slot and is skipped, so it can never become a
            // stored minimum.
            if (n == Int.MIN_VALUE) continue
            val minKey = (if (driver) "d" else "p") + "min$i"
            val maxKey = (if (driver) "d" else "p") + "max$i"
            if (n < p.getInt(minKey, Int.MAX_VALUE)) ed.putInt(minKey, n)
            if (n > p.getInt(maxKey, Int.MIN_VALUE)) ed.putInt(maxKey, n)
        }
        ed.apply()
    }

    /** 한 부위의 값을 관측 최솟/최댓값 기준 %로 환산한다. 범위를 모르면 null이다. */
    fun percentOf(ctx: Context, driver: Boolean, i: Int, x: Int): Int? = pct(ctx, driver, i, x)

    /** 값들을 부위별 한 줄씩 %로(범위를 모르면 값 그대로) 만든다. */
    fun describe(ctx: Context, v: IntArray, driver: Boolean): String {
        val lines = ArrayList<String>()
        for (i in LABELS.indices) {
            var line: String? = null
            // Parts beyond the length of v, or marked Int.MIN_VALUE, produce no line at all.
            v.getOrNull(i)?.let { if (it != Int.MIN_VALUE) {
                val percent = pct(ctx, driver, i, it)
                line = if (percent != null) "${LABELS[i]} $percent%" else "${LABELS[i]} $it"
            } }
            line?.let { lines.add(it) }
        }
        // If no part produced a line, the joined text is empty and the placeholder string is
        // returned instead.
        return lines.joinToString("\n").ifBlank { "값 없음" }
    }
}
