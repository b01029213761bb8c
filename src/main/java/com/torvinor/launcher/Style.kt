/*
 * Holds shared color ints and typefaces for the launcher UI. Colors are written as ARGB hex Long
 * literals and converted with toInt(), because values at or above 0x80000000 do not fit an Int
 * literal. Mode keys map to a bright color and a darker companion color.
 */
package com.torvinor.launcher

import android.graphics.Color
import android.graphics.Typeface

/* ─────────────── 스타일 상수 ─────────────── */
object Style {
    val accent = 0xFF4FE3D6.toInt()      // cyan
    val accentDeep = 0xFF1FB8AA.toInt()
    val danger = 0xFFFF6B6B.toInt()
    val modeEco = 0xFF7CE38B.toInt()
    val modeNormal = 0xFF4FE3D6.toInt()
    val modeWinter = 0xFF8FC2FF.toInt()
    val modeSport = 0xFFFF5A5A.toInt()

    val ink = 0xFFF4F7FA.toInt()
    val muted = 0xFFA7B4C4.toInt()
    val faint = 0xFF6F7E90.toInt()
    val glass = 0x1AFFFFFF.toInt()       // 반투명
    val glassEdge = 0x33FFFFFF.toInt()
    val track = 0x2AFFFFFF.toInt()
    val scrim = 0xFF0B1220.toInt()

    /** 모드→네온색 (그 밖이면 null) */
    fun modeColor(key: String?) = when (key) {
        "eco" -> modeEco; "winter" -> modeWinter; "sport" -> modeSport; else -> null
    }
    /**
     * As with modeColor, only eco, winter and sport are mapped; any other key, null included,
     * gives null, so modeNormal is never returned by these functions.
     */
    fun modeDeep(key: String?) = when (key) {
        "eco" -> 0xFF3FA85A.toInt(); "winter" -> 0xFF4E86C7.toInt(); "sport" -> 0xFFC63A3A.toInt(); else -> null
    }

    val thin: Typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)
    val light: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /**
     * Takes the sans-serif-black family and requests BOLD style on top of it.
     */
    val bold: Typeface = Typeface.create(Typeface.create("sans-serif-black", Typeface.NORMAL), Typeface.BOLD)
}
