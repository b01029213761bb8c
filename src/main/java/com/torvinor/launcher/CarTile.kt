/*
 * Builds one car-control tile for a launcher grid and keeps its look in step with vehicle state. A
 * caller binds a CarFn to the tile once with bind, then calls refresh with each new
 * VehicleData.Snapshot. refresh works out a status string and an on/off flag for that function,
 * then hands the flag to paint. paint restyles the shared background drawable, light bar, glyph
 * and both text lines together so they always agree.
 */
package com.torvinor.launcher

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One car-control button tile: glyph + label + a live status line, read from the
 * vehicle snapshot. A lit accent tile means the control is "on" / engaged.
 */
class CarTile(context: Context) : LinearLayout(context) {

    private val icon = Glyph(context, "lock")
    private val label = TextView(context)
    private val state = TextView(context)
    private val lightBar = View(context)
    /**
     * Single drawable that paint mutates in place; it is the ripple's content layer, so colour and
     * stroke changes show through without rebuilding the background.
     */
    private val surface = GradientDrawable().apply {
        cornerRadius = dp(7).toFloat()
        setColor(OFF_FILL)
    }
    /**
     * Stays null until bind runs; refresh returns without touching the view while it is null.
     */
    var fn: CarFn? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The insets leave 3dp of space at each side and 4dp above and below, so neighbouring
        // tiles get visible gaps while the whole tile stays clickable.
        background = InsetDrawable(
            RippleDrawable(ColorStateList.valueOf(Color.argb(48, 255, 255, 255)), surface, null),
            dp(3), dp(4), dp(3), dp(4),
        )
        isClickable = true
        isFocusable = true

        addView(lightBar, LayoutParams(dp(20), dp(3)).apply { topMargin = dp(8); bottomMargin = dp(5) })
        addView(icon, LayoutParams(dp(26), dp(26)))

        label.apply {
            typeface = Style.medium
            setTextColor(Style.ink)
            maxLines = 2
            ellipsize = null
            gravity = Gravity.CENTER
            setLineSpacing(0f, 0.95f)
            // With ellipsize off, a long label shrinks from 14sp down to 8sp in 1sp steps to fit
            // two lines instead of being cut off with an ellipsis.
            setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        state.apply {
            typeface = Style.regular
            setTextColor(Style.faint)
            maxLines = 1
            ellipsize = null
            letterSpacing = 0.03f
            gravity = Gravity.CENTER
            setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(5); leftMargin = dp(5); rightMargin = dp(5)
        })
        addView(state, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(1); leftMargin = dp(4); rightMargin = dp(4)
        })
    }

    /**
     * Sets the static glyph, badge and label once, then runs refresh so the first frame already
     * shows live state.
     */
    fun bind(fn: CarFn, s: VehicleData.Snapshot) {
        this.fn = fn
        icon.kind = fn.glyph
        icon.badge = fn.badge
        label.text = fn.label
        refresh(s)
    }

    private fun paint(on: Boolean) {
        surface.setColor(if (on) ON_FILL else OFF_FILL)
        // Strong ON/OFF distinction: a bright "active light" bar + brighter
        // glyph/label vs a dim, muted tile when off.
        surface.setStroke(dp(1), if (on) Color.argb(56, 79, 227, 214) else Color.argb(18, 255, 255, 255))
        lightBar.setBackgroundColor(if (on) Style.accent else Color.TRANSPARENT)
        icon.active = on
        icon.color = if (on) Style.accent else Style.muted
        // Requests a redraw of the glyph so the new active flag and colour are drawn.
        icon.invalidate()
        label.setTextColor(if (on) Style.ink else Color.argb(216, 244, 247, 250))
        state.setTextColor(if (on) Style.accent else Style.faint)
    }

    fun refresh(s: VehicleData.Snapshot) {
        val fn = fn ?: return
        var on = false
        var text = "—"

        // This tile reads a four-level value under its own key and shows it whatever the spec
        // says; only level 4 lights it.
        if (fn == CarFn.LOWBEAM) {
            val lb = s.specValues["rearfog"]
            text = when (lb) { 1 -> "OFF"; 2 -> "AUTO"; 3 -> "미등"; 4 -> "하향등"; else -> "—" }
            on = lb == 4
            state.text = text; paint(on); return
        }

        // Any function carrying a spec is handled generically here and returns early, so the
        // per-function branches below only serve functions without a spec.
        fn.spec?.let { spec ->
            val v = s.specValues[fn.id]
            // A cycle is "on" when the value is anything but its first (off) level.
            if (spec.cycle != null) {
                text = spec.cycle.firstOrNull { it.first == v }?.second ?: "—"
                // For a cycle of (0, a), (1, b), (2, c), a value of 2 shows c and lights the tile,
                // 0 shows a and stays dark, and a missing value shows a dash and stays dark.
                on = v != null && v != spec.cycle.first().first
            } else {
                // A value that matches neither spec.on nor spec.off shows a dash and counts as
                // off.
                text = when (v) { spec.on -> "켜짐"; spec.off -> "꺼짐"; else -> "—" }
                on = v == spec.on
            }
            state.text = text; paint(on); return
        }

        when (fn) {
            // Each boolean field here is three-state: true, false, or null for not yet known, and
            // null always shows a dash and leaves the tile dark.
            CarFn.LOCK -> { text = if (s.locked == true) "잠김" else if (s.locked == false) "해제" else "—"; on = s.locked == true }
            CarFn.TRUNK -> { text = if (s.trunkOpen == true) "열림" else if (s.trunkOpen == false) "닫힘" else "—"; on = s.trunkOpen == true }
            CarFn.WIN_OPEN -> { text = if (s.windowsOpen == true) "열려 있음" else if (s.windowsOpen == false) "닫혀 있음" else "—"; on = s.windowsOpen == true }
            // Shares its text with WIN_OPEN but lights when the windows are closed.
            CarFn.WIN_CLOSE -> { text = if (s.windowsOpen == true) "열려 있음" else if (s.windowsOpen == false) "닫혀 있음" else "—"; on = s.windowsOpen == false }
            CarFn.MIRROR -> { text = if (s.mirrorFolded == true) "접힘" else if (s.mirrorFolded == false) "펼침" else "—"; on = s.mirrorFolded == true }
            // Position 97 shows the open label, 3 shows the closed label, and 60 shows "60%" and
            // lights the tile because it is above 50; null shows a dash and counts as 0.
            CarFn.SUNSHADE -> { text = s.sunshadePos?.let { if (it >= 95) "열림" else if (it <= 5) "닫힘" else "$it%" } ?: "—"; on = (s.sunshadePos ?: 0) > 50 }
            // Index 0 of childLock feeds CHILD_L and index 1 feeds CHILD_R.
            CarFn.CHILD_L -> { text = if (s.childLock?.get(0) == true) "잠금" else if (s.childLock?.get(0) == false) "해제" else "—"; on = s.childLock?.get(0) == true }
            CarFn.CHILD_R -> { text = if (s.childLock?.get(1) == true) "잠금" else if (s.childLock?.get(1) == false) "해제" else "—"; on = s.childLock?.get(1) == true }
            CarFn.AMBIENT -> { text = onOff(s.ambientOn); on = s.ambientOn == true }
            CarFn.AMB_DYNAMIC -> { val v = s.specValues["ambdyn"]; text = if (v == 1) "켜짐" else if (v == 2) "꺼짐" else "—"; on = v == 1 }
            CarFn.AMB_RHYTHM -> { val v = s.specValues["ambrhythm"]; text = if (v == 1) "켜짐" else if (v == 2) "꺼짐" else "—"; on = v == 1 }
            // Index 0 of seatVent and seatHeat feeds these tiles; the _P variants further down
            // read index 1.
            CarFn.SEAT_VENT -> { text = level(s.seatVent?.get(0)); on = (s.seatVent?.get(0) ?: 0) > 0 }
            CarFn.SEAT_HEAT -> { text = level(s.seatHeat?.get(0)); on = (s.seatHeat?.get(0) ?: 0) > 0 }
            CarFn.DRL -> { text = onOff(s.drlOn); on = s.drlOn == true }
            CarFn.STEER -> { text = onOff(s.steerHeat); on = s.steerHeat == true }
            CarFn.DEFROST_F -> { text = onOff(s.defrostFront); on = s.defrostFront == true }
            CarFn.DEFROST_R -> { text = onOff(s.defrostRear); on = s.defrostRear == true }
            CarFn.RAIN -> { text = onOff(s.rainClose); on = s.rainClose == true }
            CarFn.WIPER -> { text = onOff(s.autoWiper); on = s.autoWiper == true }
            // Fixed action text; this tile never lights.
            CarFn.WIN_VENT -> { text = "살짝 열기" }
            CarFn.REAR_WIN_LOCK -> { text = if (s.rearWindowLock == true) "잠금" else if (s.rearWindowLock == false) "해제" else "—"; on = s.rearWindowLock == true }
            CarFn.WELCOME -> { text = onOff(s.welcomeLight); on = s.welcomeLight == true }
            CarFn.ANTIBAC -> { text = onOff(s.acAntibac); on = s.acAntibac == true }
            CarFn.SEAT_VENT_P -> { text = level(s.seatVent?.get(1)); on = (s.seatVent?.get(1) ?: 0) > 0 }
            CarFn.SEAT_HEAT_P -> { text = level(s.seatHeat?.get(1)); on = (s.seatHeat?.get(1) ?: 0) > 0 }
            CarFn.REAR_AC -> { text = onOff(s.rearAcOn); on = s.rearAcOn == true }
            // Any non-null mode lights the tile, so a value outside 1..7 shows a dash yet still
            // counts as on.
            CarFn.WIND_MODE -> { text = when (s.windMode) { 1 -> "얼굴"; 2 -> "얼굴+발"; 3 -> "발"; 4 -> "발+앞유리"; 5 -> "앞유리"; 6 -> "얼굴+발+앞유리"; 7 -> "얼굴+앞유리"; else -> "—" }; on = s.windMode != null }
            CarFn.LOCK_RISE -> { text = onOff(s.lockRiseWindow); on = s.lockRiseWindow == true }
            CarFn.LONG_PRESS_WIN -> { text = onOff(s.longPressWindow); on = s.longPressWindow == true }
            CarFn.MIRROR_AUTOFOLD -> { text = onOff(s.mirrorAutoFold); on = s.mirrorAutoFold == true }
            CarFn.AUTO_LOCK -> { text = onOff(s.autoLock); on = s.autoLock == true }
            CarFn.OVERSPEED_LOCK -> { text = onOff(s.overspeedLock); on = s.overspeedLock == true }
            // Only level 2 and level 3 have labels, and only level 3 lights the tile.
            CarFn.REGEN -> { text = when (s.regen) { 2 -> "표준"; 3 -> "강"; else -> "—" }; on = s.regen == 3 }
            // A limit of 80 shows "80%" and lights the tile, 100 shows "100%" and stays dark, and
            // null shows a dash and stays dark.
            CarFn.CHARGE_LIMIT -> { text = s.chargeLimit?.let { "$it%" } ?: "—"; on = (s.chargeLimit ?: 100) < 100 && s.chargeLimit != null }
            else -> {}
        }
        state.text = text
        paint(on)
    }

    /**
     * Maps the three-state flags to on text, off text, or a dash for null.
     */
    private fun onOff(b: Boolean?) = when (b) { true -> "켜짐"; false -> "꺼짐"; null -> "—" }
    /**
     * 0 gives the off text, 2 gives "2" plus the level suffix, and null gives a dash.
     */
    private fun level(n: Int?) = when (n) { null -> "—"; 0 -> "꺼짐"; else -> "${n}단" }
    /**
     * Converts dp to whole pixels by truncation, so dp(3) at density 1.5 yields 4 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private companion object {
        // Both fills are translucent white, alpha 20 for off and 34 for on, so the tile lightens
        // whatever lies behind it.
        private val OFF_FILL = Color.argb(20, 255, 255, 255)
        private val ON_FILL = Color.argb(34, 255, 255, 255)
    }
}
