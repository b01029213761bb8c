package com.torvinor.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * 이름(kind)으로 그리는 아이콘 — 종류마다 단색 도형 하나와 그 이름을 줄인 낱말.
 * 켜짐(active)이면 악센트로 채우고, 아니면 color 의 테두리만. badge 는 오른쪽 위 작은 글자.
 * setter 는 다시 그리지 않는다 — 부르는 쪽이 invalidate.
 */
class Glyph(context: Context, kind: String, color: Int = Style.ink) : View(context) {
    @JvmField var kind: String = kind
    @JvmField var badge: String? = null
    @JvmField var active: Boolean = false
    @JvmField var color: Int = color

    fun setKind(k: String) { kind = k }
    fun setBadge(b: String?) { badge = b }
    fun setActive(a: Boolean) { active = a }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Style.bold }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = minOf(w, h) * 0.42f
        val cx = w / 2; val cy = h / 2
        p.style = if (active) Paint.Style.FILL else Paint.Style.STROKE
        p.strokeWidth = r * 0.12f
        p.color = if (active) Style.accent else color
        when (SHAPE[kind] ?: 0) {
            1 -> c.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r * 0.3f, r * 0.3f, p)
            2 -> c.drawRect(cx - r, cy - r * 0.7f, cx + r, cy + r * 0.7f, p)
            else -> c.drawCircle(cx, cy, r, p)
        }
        val word = WORD[kind] ?: kind.take(2)
        p.style = Paint.Style.FILL
        p.color = if (active) Style.scrim else color
        p.textSize = r * (if (word.length > 2) 0.55f else 0.8f)
        c.drawText(word, cx, cy - (p.descent() + p.ascent()) / 2, p)
        badge?.let {
            p.textSize = r * 0.6f
            val bx = cx + r * 0.85f; val by = cy - r * 0.85f
            p.color = Style.accentDeep; c.drawCircle(bx, by, r * 0.45f, p)
            p.color = Style.ink; c.drawText(it, bx, by - (p.descent() + p.ascent()) / 2, p)
        }
    }

    private companion object {
        /** 0 원, 1 둥근 사각, 2 사각. */
        val SHAPE = mapOf("lock" to 1, "unlock" to 1, "trunk" to 2, "child" to 1, "key" to 1, "window" to 2, "mirror" to 2,
            "sun" to 0, "seat" to 1, "seatheat" to 1, "seatvent" to 1, "power" to 0, "car" to 2, "gear" to 0, "home" to 2,
            "gauge" to 0, "rotate" to 0, "warn" to 1, "plug" to 1, "sound" to 0)
        val WORD = mapOf(
            "lock" to "잠금", "unlock" to "해제", "down" to "−", "up" to "+", "left" to "<", "right" to ">",
            "fan" to "풍", "power" to "전원", "seatheat" to "열", "seatvent" to "풍", "defrostf" to "앞", "defrostr" to "뒤",
            "wheel" to "핸들", "window" to "창", "mirror" to "미러", "ambient" to "무드", "rain" to "비", "wiper" to "와퍼",
            "prev" to "이전", "play" to "재생", "pause" to "멈춤", "next" to "다음", "rotate" to "회전", "gauge" to "계기",
            "home" to "홈", "car" to "차", "gear" to "설정", "trunk" to "트렁", "child" to "아이", "key" to "키",
            "sun" to "해", "seat" to "시트", "light" to "등", "regen" to "회생", "plug" to "충전", "warn" to "경고",
            "sound" to "소리", "mic" to "말",
        )
    }
}
