/*
 * Draws one dashboard tile straight onto a Canvas. Which content it shows depends on `tile`,
 * `span` and the display flags. `update` stores the latest vehicle snapshot, may recolour the
 * accent from the drive mode, and starts or stops a flame loop. It then invalidates, and `onDraw`
 * paints the card, the title row, an optional photo and the tile's own content. All drawing
 * helpers share the `bg`, `tp` and `glow` paints and the `rectf` rectangle, so each step sets the
 * paint state it needs itself. `text` only draws while `onDraw` holds `drawCanvas`. Redraws come
 * from three sources: `ease` sets `animating` for the next frame, a main-looper Handler ticks the
 * flame about every 33 ms, and a charging pulse reposts every 120 ms.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** 타일 한 장 — Canvas 로 직접 그린다. [tile] 로 콘텐츠가 결정된다. */
class TileView(context: Context) : View(context) {

    /**
     * Chooses the branch taken in `onDraw`'s `when`, in `drawIcon` and in `drawArt`. It has no
     * setter, so assigning it does not redraw by itself.
     */
    var tile: Tile = Tile.TEMP
    /**
     * Only read for `Tile.SPEED`. When true the title row is skipped, and with `span >= 2` the
     * dials are drawn instead of the big digital number.
     */
    var analog: Boolean = true
    /**
     * Most layouts switch on `span >= 2`: wide battery details, wide trip chart, GPS and motor
     * text beside the digital speed, the dial row, and the photo in `drawArt`.
     */
    var span: Int = 1            // 타일 너비(칸 수)
    var rpmAnalog: Boolean = false   // 계기판 — 모터 rpm 다이얼 표시
    var torqueAnalog: Boolean = false // 계기판 — 모터 토크 다이얼 표시
    var tempAnalog: Boolean = false   // 계기판 — 모터 온도 다이얼 표시
    var gpsAnalog: Boolean = false    // 계기판 — GPS 속도 다이얼 추가
    /**
     * Read by `drawGauge`, where it overrides `rpmAnalog`, `torqueAnalog`, `tempAnalog` and
     * `gpsAnalog` and also suppresses the GPS number column.
     */
    var onlySpeed: Boolean = false    // 계기판 — 속도계 하나만 크게(다른 다이얼 모두 끔)
        set(v) { field = v; invalidate() }
    // 2 = psi, 3 = kPa, 그 외 = bar
    var tyreUnit: Int = 1
    /** 모터 토크 단위 — 0 = Nm, 1 = kgf·m, 2 = lb·ft. 값은 Nm 이고 변환은 표시만 바꾼다. */
    var torqueUnit: Int = 0
    /** 다이얼 감속 정도 — 0 이하 = 즉시 반영, 클수록 목표를 빨리 따라간다. */
    var smoothing: Float = 0f
    /** 이징이 진행 중이면 다음 프레임을 다시 그린다. */
    private var animating = false
    /** 편집 모드 — 점선 테두리로 표시한다. */
    var editing: Boolean = false
        set(v) { field = v; invalidate() }
    /** 계기판(클러스터) 모드 — 스포츠 모드엔 불꽃. */
    var cluster: Boolean = false
    /** 주행 모드로 액센트 색을 바꾼다. */
    var modeTheme: Boolean = false

    /**
     * The working palette that every draw call reads. `paletteFor` replaces all of it. When
     * `modeTheme` is on, `update` also replaces `cAccent` and `cAccentDeep` on each snapshot.
     */
    var cAccent = Style.accent
    var cAccentDeep = Style.accentDeep
    var cDanger = Style.danger
    var cInk = Style.ink
    var cMuted = Style.muted
    var cFaint = Style.faint
    var cGlass = Style.glass
    var cGlassEdge = Style.glassEdge
    var cTrack = Style.track

    /**
     * 타일 채움 방식 — 0 = 글라스 + 테두리, 1 = 글라스(테두리 없음), 2 = 배경 없음.
     */
    var tileStyle: Int = 0

    /** 마지막으로 받은 차량 값. */
    private var snap = VehicleData.Snapshot()

    /** 테마 기본 액센트 — 주행모드 색이 없을 때 쓴다. */
    private var themeAccent = Style.accent
    /**
     * Together with `themeAccent`, remembers the palette accent so `update` can return to it when
     * the current drive mode has no colour of its own.
     */
    private var themeAccentDeep = Style.accentDeep

    /**
     * Picks a dark-on-light or light-on-dark palette from the background colour's brightness, then
     * redraws.
     */
    fun paletteFor(bg: Int) {
        // Rec. 709 relative luminance scaled to 0..1. Pure white gives 1.0, and a grey of 128 on
        // each channel gives about 0.502, which already counts as light.
        val lum = (Color.red(bg) * 0.2126 +
                Color.green(bg) * 0.7152 +
                Color.blue(bg) * 0.0722) / 255.0
        val light = lum >= 0.5   // 밝은 배경이면 글자·유리를 뒤집는다
        cAccent = if (light) Color.parseColor("#00796B") else Style.accent
        // Stored right after `cAccent` is chosen, so the drive-mode fallback in `update` follows
        // the light or dark palette rather than the fixed `Style` accent.
        themeAccent = cAccent
        cAccentDeep = if (light) Color.parseColor("#004D40") else Style.accentDeep   // 테마 기본 — 주행모드 색이 없을 때 쓴다
        themeAccentDeep = cAccentDeep
        cDanger = if (light) Color.parseColor("#C62828") else Style.danger
        cInk = if (light) Color.parseColor("#0E1216") else Style.ink
        cMuted = if (light) Color.parseColor("#46535E") else Style.muted
        cFaint = if (light) Color.parseColor("#78848F") else Style.faint
        cGlass = if (light) Color.parseColor("#14000000") else Style.glass
        cGlassEdge = if (light) Color.parseColor("#33000000") else Style.glassEdge
        cTrack = if (light) Color.parseColor("#26000000") else Style.track
        invalidate()
    }

    /**
     * Mirrors whether `flameTick` should be running. `onAttachedToWindow` reads it to restart the
     * loop after a detach.
     */
    private var flaming = false          // 스포츠 모드 불꽃 루프 가동 여부

    /**
     * Called with each new vehicle reading. It stores the snapshot for the next `onDraw` and never
     * draws directly.
     */
    fun update(s: VehicleData.Snapshot) {
        snap = s
        // `Style.modeColor` and `Style.modeDeep` return null for modes without a colour, and the
        // elvis falls back to the saved theme accent.
        if (modeTheme) {
            val dm = DashConfig(context).driveModeKey(s.driveMode)
            cAccent = Style.modeColor(dm) ?: themeAccent
            cAccentDeep = Style.modeDeep(dm) ?: themeAccentDeep
        }
        // 주행 모드 불꽃 — 계기판의 스포츠 모드에만. 값이 바뀔 때만 시작/정지한다.
        val want = cluster && DashConfig(context).driveModeKey(s.driveMode) == "sport"
            && DashConfig(context).sportFlame
        // Starting and stopping only on a change keeps repeated snapshots in sport mode from
        // reposting the ticker on every update.
        if (want != flaming) {
            flaming = want
            if (want) startFlame() else stopFlame()
        }
        // `invalidate` only marks the view dirty. Several snapshots arriving within one frame lead
        // to a single `onDraw` with the last one.
        invalidate()                  // 다음 vsync 에 그린다
    }

    /**
     * 불꽃 루프 — 약 33ms 마다 위상을 올리며 다시 그린다. 위상이 1000 을 넘으면 0 으로 돌린다.
     */
    private var flamePhase = 0f
    /**
     * Bound to the main looper, so `flameTick` and its `invalidate` run on the UI thread wherever
     * `startFlame` is called from.
     */
    private val flameTicker = Handler(Looper.getMainLooper())
    private val flameTick = object : Runnable {
        override fun run() {
            // A step of 0.09 every 33 ms is about 2.7 radians per second, so `sin(flamePhase)` in
            // `hero` completes a flicker cycle roughly every 2.3 seconds.
            flamePhase += 0.09f
            if (flamePhase > 1000f) flamePhase = 0f
            invalidate()
            // Reposting itself is what keeps the loop alive. `stopFlame` ends it by removing the
            // pending post.
            flameTicker.postDelayed(this, 33L)
        }
    }
    private val flamePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val emberPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flamePath = Path()
    /**
     * Removing before posting guarantees at most one pending copy of `flameTick`. Without it, two
     * start calls would double the tick rate.
     */
    private fun startFlame() { flameTicker.removeCallbacks(flameTick); flameTicker.post(flameTick) }
    private fun stopFlame() = flameTicker.removeCallbacks(flameTick)

    // Reattached while the flame is still wanted (sport mode), the loop that detach stopped runs again.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (flaming) startFlame() }

    override fun onDetachedFromWindow() {
        // Stopping before `super` means no further invalidations are queued for a view that is off
        // screen, while `flaming` stays set for reattachment.
        stopFlame()                  // 화면을 떠나도 루프가 invalidate 보내지 않게
        super.onDetachedFromWindow()
    }

    // sin 합으로 만든 1D 의사 노이즈.
    private fun noise(t: Float): Float {
        val d = t.toDouble()
        return (sin(d) * 0.55 + sin(2.3 * d + 1.7) * 0.3 + sin(d * 5.1 + 0.4) * 0.15).toFloat()
    }

    /**
     * The last shown value per dial, keyed by the dial's legend or unit. It persists across frames
     * so a needle continues from where it was.
     */
    private val eased = HashMap<String, Float>()

    /** 다이얼 값 이징 — smoothing 0 이면 즉시, 아니면 매 프레임 조금씩 따라간다. */
    private fun ease(key: String, target: Float): Float {
        // With smoothing off, the map is still updated, so turning smoothing on later starts from
        // the current value instead of jumping.
        if (smoothing <= 0f) {
            eased[key] = target
            return target
        }
        // A key seen for the first time has no previous value and jumps straight to the target,
        // without animating.
        val prev = eased[key]
        if (prev != null) {
            val next = prev + (target - prev) * smoothing
            // Within 0.05 of the target it snaps exactly, so the easing stops asking for frames
            // instead of creeping forever.
            if (abs(target - next) < 0.05f) {
                eased[key] = target
                return target
            }
            eased[key] = next
            // Makes the end of `onDraw` post another animation frame. Every frame then runs `ease`
            // again until all dials have settled.
            animating = true
            return next
        }
        eased[key] = target
        return target
    }

    /**
     * `bg`, `tp` and `glow` are reused by every helper. Style, shader, path effect and mask filter
     * carry over between calls unless reset, which is why many draws set them explicitly first.
     */
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Also the rectangle `topCar` returns. A caller must read it before the next helper overwrites
     * it.
     */
    private val rectf = RectF()
    private val path = Path()
    /**
     * Formats the odometer with Korean-locale grouping, for example 12345 becomes "12,345".
     */
    private val nf = NumberFormat.getIntegerInstance(Locale.KOREA)

    /**
     * Single entry point for drawing text with `tp`. Outside `onDraw`, `drawCanvas` is null and
     * the call only changes paint settings.
     */
    private fun text(s: String, x: Float, y: Float, size: Float, color: Int,
        typeface: Typeface = Style.regular,
        align: Paint.Align = Paint.Align.LEFT, letterSpacing: Float = 0f, scaleX: Float = 1f) {
        tp.textSize = size
        tp.color = color
        tp.typeface = typeface
        tp.textAlign = align
        tp.letterSpacing = letterSpacing
        tp.textScaleX = scaleX
        drawCanvas?.drawText(s, x, y, tp)
        // Only the horizontal scale is restored. Size, colour, typeface, alignment and spacing
        // stay as set, and later `measureText` calls rely on that.
        if (scaleX != 1f) tp.textScaleX = 1f
    }

    /** maxW 안에 들어가게 글자 크기를 줄이고, 그래도 넘치면 수평 압축(최소 0.6)한다. */
    private fun fit(s: String, x: Float, y: Float, size: Float, maxW: Float, color: Int,
        typeface: Typeface = Style.light) {
        // A width of zero or less, for example when a photo leaves no room, draws nothing at all.
        if (maxW <= 0f) return
        tp.typeface = typeface
        tp.textSize = size
        tp.letterSpacing = 0f
        tp.textScaleX = 1f
        var sz = size
        // Each pass shrinks by 8% and stops at 30% of the requested size. A size of 100 that
        // measures 200 against a width of 120 stops at about 55.8, where it fits.
        while (tp.measureText(s) > maxW && sz > size * 0.30f) { sz *= 0.92f; tp.textSize = sz }
        val w = tp.measureText(s)
        if (w > maxW) {
            // If text still measures 1.5 times `maxW` at the floor size, the scale is 0.667. Below
            // 0.6 it is clamped and the text may spill past `maxW`.
            val sx = (maxW / w).coerceAtLeast(0.6f)
            tp.textScaleX = sx
            text(s, x, y, sz, color, typeface, scaleX = sx)
            tp.textScaleX = 1f
        } else text(s, x, y, sz, color, typeface)
    }

    /**
     * Paints, in order: the card background, the title row, the optional photo, the tile's
     * content, then the edit border. Later layers cover earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        // Reset here so that only `ease` calls made during this frame decide whether another frame
        // is requested.
        animating = false
        // Must be set before any `text` or `fit` call below; those helpers draw through this
        // field.
        drawCanvas = canvas
        val w = width.toFloat()
        val h = height.toFloat()
        // Reads the field once, so every part of this frame uses the same snapshot.
        val snap = this.snap
        // 카드 배경
        val pad = h * 0.035f
        // Corner radius and inset both scale with height, so a 2-span tile keeps the same corners
        // as a 1-span tile of equal height.
        val radius = h * 0.11f
        rectf.set(pad, pad, w - pad, h - pad)
        // Styles 0 and 1 get the glass fill; style 2 draws no background.
        if (tileStyle < 2) {
            // 글라스 채움 + 위쪽 반사광
            bg.style = Paint.Style.FILL; bg.setShader(null)
            bg.color = cGlass
            canvas.drawRoundRect(rectf, radius, radius, bg)
            // A second pass over the same rounded rect. It fades from a faint white at the top to
            // fully transparent (colour 0) at 60% height.
            bg.shader = LinearGradient(0f, pad, 0f, h * 0.6f,
                Color.parseColor("#14FFFFFF"), 0, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(rectf, radius, radius, bg)
            // Cleared so the outline and later fills do not inherit the gradient.
            bg.setShader(null)
        }
        // Only style 0 adds the outline. The stroke style set here carries over to the next user
        // of `bg`.
        if (tileStyle == 0) {
            bg.style = Paint.Style.STROKE; bg.strokeWidth = 1.5f; bg.color = cGlassEdge
            canvas.drawRoundRect(rectf, radius, radius, bg)
        }

        // Used as the side margin for text, and in some layouts also as a text size or vertical
        // offset.
        val mix = h * 0.12f          // 좌우 글자 여백
        val iconSize = h * 0.085f
        val iconY = h * 0.215f
        // 아이콘 + 제목. 제목이 길면 줄어든 크기가 아래 보조 글씨 크기로도 쓰인다.
        val labelBase = h * 0.10f
        // Starts at the base size, and the title-fitting loop may shrink it. The smaller value is
        // reused for units and captions below, even when the title is skipped.
        var labelSize = labelBase
        // 아날로그 속도계는 제목을 그리지 않는다.
        if (tile != Tile.SPEED || !analog) {
        drawIcon(canvas, mix + iconSize / 2, iconY, iconSize)
        tp.typeface = Style.medium; tp.letterSpacing = 0.02f; tp.textSize = labelBase
        val labelX = iconSize * 1.6f
        // On the tyre tile, reserves room at the right for the unit label drawn later at the same
        // height. Other tiles reserve `0.6 * mix`.
        val tyreMax = if (tile == Tile.TYRE) tp.measureText("kPa") + mix * 1.2f else mix * 0.6f
        val maxLabel = w - mix - labelX - tyreMax
        // A tyre tile narrower than 1.45 times its height uses the short word, matching the narrow
        // tyre layout chosen below.
        val labelText = if (tile == Tile.TYRE && w < h * 1.45f) "타이어" else tile.label
        // Shrinks by 7% per pass but never below `0.06h`. A very long title can therefore still
        // overrun `maxLabel`.
        while (tp.measureText(labelText) > maxLabel && labelSize > h * 0.06f) { labelSize *= 0.93f; tp.textSize = labelSize }
        text(labelText, mix + labelX, h * 0.25f, labelSize, cMuted, Style.medium, letterSpacing = 0.02f)
        }

        val valueY = h * 0.74f
        val vsize = h * 0.30f
        // 사진이 자리를 차지하면 글자는 그 왼쪽 경계에서 끊긴다 — 그렇잖으면 글자가 사진 아래로 흐른다.
        val artLeft = drawArt(canvas, w, h, snap)
        val contentW = (artLeft - mix * 2)
        when (tile) {
            Tile.CAR -> hero(canvas, w, h, snap, mix)
            Tile.TEMP -> value(snap.outTempC?.let { "$it°" } ?: "—", "C", mix, valueY, vsize, contentW)
            Tile.TYRE -> {
                // Pressures arrive as kPa. A missing or non-positive value shows a dash, and a
                // temperature of -1000 or below is treated as absent.
                val tk = snap.tyreKpa
                val texts = (0..3).map { val v = tk?.getOrNull(it); if (v != null && v > 0) tyreText(v) else "—" }
                val temps = (0..3).map { snap.tyreTempC?.getOrNull(it)?.takeIf { t -> t > -1000 }?.let { t -> "$t°" } }
                fun tyreUnitLabel() = when (tyreUnit) { 2 -> "psi"; 3 -> "kPa"; else -> "bar" }
                val cx = w * 0.5f
                // Below a width of 1.45 times the height there is no room beside the car, so the
                // values go above and below it.
                if (w < h * 1.45f) {
                    // 좁은 타일 — 차 위·아래에 두 개씩.
                    val r = topCar(canvas, cx, h * 0.62f, h * 0.16f, h * 0.26f, null)
                    val rows = listOf(r.top - mix, r.bottom + h * 0.13f)
                    for (i in 0..3) {
                        // Even indices sit left of the centre line and odd ones right. Indices 0
                        // and 1 form the upper row, 2 and 3 the lower.
                        val left = i % 2 == 0
                        val x = if (left) cx - h * 0.04f else cx + h * 0.04f
                        val y = rows[i / 2]
                        val al = if (left) Paint.Align.RIGHT else Paint.Align.LEFT
                        // `mix` doubles as the text size here, and `iconSize` as the vertical gap
                        // to the temperature.
                        text(texts[i], x, y, mix, cInk, Style.light, al)
                        temps[i]?.let { text(it, x, y.plus(iconSize), h * 0.07f, cMuted, Style.regular, al) }
                    }
                } else {
                    // 넓은 타일 — 각 휠 곁에. 숫자를 제일 크게.
                    val r = topCar(canvas, cx, h * 0.60f, vsize, h * 0.66f, null)
                    // Same index order as the narrow layout: upper-left, upper-right, lower-left,
                    // lower-right, each placed just outside the car's box.
                    listOf(0.05f to 0.24f, 0.95f to 0.24f, 0.05f to 0.76f, 0.95f to 0.76f).forEachIndexed { i, (rx, ry) ->
                        val left = rx < 0.5f
                        val ex = if (left) r.left - h * 0.06f else r.right + h * 0.06f
                        val ey = r.top + ry * r.height() + h * 0.05f
                        val al = if (left) Paint.Align.RIGHT else Paint.Align.LEFT
                        text(texts[i], ex, ey, h * 0.15f, cInk, Style.light, al)
                        temps[i]?.let { text(it, ex, ey + labelBase, h * 0.08f, cMuted, Style.regular, al) }
                    }
                }
                // Drawn at the title height and right-aligned, filling the space `tyreMax`
                // reserved next to the title.
                text(tyreUnitLabel(), w - mix, h * 0.25f, labelSize, cFaint, Style.regular, Paint.Align.RIGHT)
            }
            Tile.SPEED -> if (analog && span >= 2) {
                // 넓은 타일 — 계기를 나란히 놓는다.
                drawGauge(canvas, w, h, snap, mix, labelSize)
            } else {
                // 디지털 — 큰 숫자를 가운데에.
                val maxW = if (span >= 2) w * 0.56f - mix else w - mix * 2
                tp.typeface = Style.thin; tp.letterSpacing = -0.03f
                var sz = h * 0.62f
                tp.textSize = sz
                // Starts at 62% of the height and shrinks by 6% per pass until the digits fit or
                // the size drops to `vsize`.
                while (tp.measureText(snap.speedKmh?.toInt()?.toString() ?: "–") > maxW && sz > vsize) {
                    sz *= 0.94f; tp.textSize = sz }
                // The text drawn must be the same string measured above, or the fit would not
                // hold. A missing speed shows a faint dash.
                text(snap.speedKmh?.toInt()?.toString() ?: "–",
                    if (span >= 2) w * 0.32f else w * 0.5f, h * 0.76f, sz,
                    if (snap.speedKmh != null) cInk else cTrack,
                    Style.thin, Paint.Align.CENTER, letterSpacing = -0.03f)
                val capX = if (span >= 2) w * 0.32f else w * 0.5f
                text("km/h", capX, h * 0.90f, labelSize, cFaint, Style.regular, Paint.Align.CENTER)
                if (span >= 2) snap.gpsKmh?.let { text("GPS ${it.toInt()} km/h", w * 0.655f, h * 0.90f, labelSize, cFaint, Style.regular) }
                // Passing false for every dial flag puts all available motor values in the text
                // line, because no dials are drawn here.
                if (span >= 2) motorLine(snap, rpmOnDial = false, torqueOnDial = false, tempOnDial = false)
                    ?.let { text(it, w * 0.655f, h * 0.72f, labelSize, cFaint, Style.regular) }
            }
            Tile.BATTERY -> {
                // SOC 호 게이지 — 충전 중이면 목표 한도까지 남은 구간을 연하게, 한도 위치에 틱.
                val R = minOf(h * 0.27f, w * 0.15f)
                val gw = h * 0.02f
                val cx = mix + R + gw
                val cy = h * 0.60f
                // Canvas angles run clockwise from 3 o'clock. Starting at 135° and sweeping 270°
                // leaves the gap at the bottom. At 50% charge the filled arc covers 135°.
                val arcS = 135f
                val arcW = 270f
                bg.style = Paint.Style.STROKE; bg.strokeWidth = h * 0.06f; bg.strokeCap = Paint.Cap.ROUND
                bg.color = cTrack
                rectf.set(cx - R, cy - R, cx + R, cy + R)
                canvas.drawArc(rectf, arcS, arcW, false, bg)
                val socF = snap.socPct
                if (socF != null) {
                    // The accent colour is used while charging or at 20% and above; below 20%
                    // without charging, the danger colour is used.
                    val socColor = if (snap.charging || socF >= 20f) cAccent else cDanger
                    // `glow` copies `bg`'s stroke settings, then adds a blur, so the halo matches
                    // the arc's width and cap.
                    glow.set(bg); glow.color = socColor; glow.maskFilter = BlurMaskFilter(h * 0.05f, BlurMaskFilter.Blur.NORMAL)
                    canvas.drawArc(rectf, arcS, socF * arcW / 100f, false, glow)
                    bg.shader = SweepGradient(cx, cy,
                        intArrayOf(cAccentDeep, socColor, socColor), floatArrayOf(0.35f, 0.9f, 1f))
                    // The gradient is cleared immediately afterwards, so the charge-limit drawing
                    // below starts from a plain colour.
                    bg.color = socColor; canvas.drawArc(rectf, arcS, socF * arcW / 100f, false, bg); bg.shader = null
                }
                val socStr = snap.socPct?.toInt()?.toString() ?: "—"
                text(socStr, cx, cy + h * 0.07f, h * 0.20f, cInk, Style.light, Paint.Align.CENTER)
                text("%", cx + h * 0.16f, cy + gw, h * 0.07f, cMuted, Style.regular, Paint.Align.CENTER)
                val cStart = arcS
                if (snap.charging) {
                    val cur = snap.socPct ?: 0f
                    // With no limit reported, 100% is assumed. A limit at or below the current
                    // charge draws no pale segment.
                    val lim = (snap.chargeLimit ?: 100).toFloat()
                    // 목표까지 남은 구간을 연하게.
                    if (lim > cur) {
                        bg.shader = null
                        bg.color = Color.argb(70, 79, 227, 214)
                        // The pale segment runs from the current charge to the limit. At 40% with
                        // a limit of 80%, it starts at 243° and sweeps 108°.
                        canvas.drawArc(rectf, cStart + cur * arcW / 100f, (lim - cur) * arcW / 100f, false, bg)
                    }
                    // 목표 위치에 트랙을 가로지르는 짧은 틱.
                    val targ = Math.toRadians((cStart + lim * arcW / 100f).toDouble())
                    bg.color = cAccent; bg.strokeWidth = gw
                    canvas.drawLine(cx + ((R - h * 0.05f) * Math.cos(targ)).toFloat(), cy + ((R - h * 0.05f) * Math.sin(targ)).toFloat(),
                        cx + ((R + h * 0.05f) * Math.cos(targ)).toFloat(), cy + ((R + h * 0.05f) * Math.sin(targ)).toFloat(), bg)
                    // 충전 중 현재 % 구간 glow — 0.35~1.0 사이로 숨쉬는 펄스.
                    val pulse = ((sin(System.currentTimeMillis() / 350.0) * 0.5 + 0.5) * 0.65 + 0.35).toFloat()
                    glow.set(bg); glow.strokeWidth = h * 0.06f
                    glow.color = Color.argb((90 * pulse).toInt(), 79, 227, 214)
                    glow.maskFilter = BlurMaskFilter(h * 0.08f, BlurMaskFilter.Blur.NORMAL)
                    canvas.drawArc(rectf, cStart, cur * arcW / 100f, false, glow)
                    // Keeps the pulse moving with a redraw every 120 ms for as long as the tile
                    // shows charging.
                    postInvalidateDelayed(120L)
                }
                if (span >= 2) {
                    val ix = cx + R + h * 0.20f
                    // The text column ends where `drawArt` says the photo begins, so details never
                    // run under the picture.
                    val ixend = artLeft - mix
                    val iw = ixend - ix
                    if (snap.charging) {
                        val kwv = snap.chargingKw
                        val kwStr = kwv?.let { "%.1f".format(it) } ?: "—"
                        tp.typeface = Style.regular
                        // Measures the unit first so the fitted number leaves room for it.
                        tp.textSize = h * 0.09f; val kwW = tp.measureText("kW") + h * 0.06f
                        fit(kwStr, ix, h * 0.62f, vsize, iw - kwW, cAccent, Style.thin)
                        // After `fit`, `tp` still has the size and thin typeface the number was
                        // drawn with, so this measure places the unit right after the digits.
                        text("kW", ix + tp.measureText(kwStr) + h * 0.04f, h * 0.62f, h * 0.09f, cMuted, Style.regular)
                        val min = snap.chargeRestMin
                        // 135 minutes reads as "남은 2시간 15분" and 45 minutes as "남은 45분". Empty
                        // parts are filtered out before joining.
                        val parts = listOf("충전 중", min?.let { "남은 ${if (it >= 60) "${it / 60}시간 " else ""}${it % 60}분" } ?: "남은 시간 —",
                            snap.chargeLimit?.let { "제한 $it%" } ?: "")
                        fit(parts.filter(String::isNotEmpty).joinToString("  ·  "), ix, h * 0.8f, labelSize, iw, cFaint, Style.regular)
                    } else {
                        val usable = snap.usableKwh
                        val usStr = usable?.let { "%.1f".format(it) } ?: "—"
                        tp.typeface = Style.regular
                        tp.textSize = h * 0.09f; val kwhW = tp.measureText("kWh") + h * 0.06f
                        fit(usStr, ix, h * 0.62f, vsize, iw - kwhW, cInk, Style.thin)
                        text("kWh", ix + tp.measureText(usStr) + h * 0.04f, h * 0.62f, h * 0.09f, cMuted, Style.regular)
                        val lim = snap.chargeLimit
                        val parts = listOf("남은 용량", lim?.let { "제한 $it%" } ?: "제한 —",
                            when (snap.plugged) { true -> if (snap.chargingState == 2) "충전 완료" else "플러그 연결"; false -> "플러그 없음"; null -> "" })
                        fit(parts.filter(String::isNotEmpty).joinToString("  ·  "), ix, h * 0.8f, labelSize, iw, cFaint, Style.regular)
                    }
                }
            }
            Tile.ODO -> value(snap.odoKm?.let { nf.format(it) } ?: "—", "km", mix, valueY, vsize, contentW)
            // 주행 — 넓은 타일이면 왼쪽(값)+오른쪽(순간전비 차트).
            Tile.TRIP -> if (span >= 2) tripWide(canvas, w, h, snap, mix, vsize, labelSize)
                else value(snap.tripKm?.let { "%.1f".format(it) } ?: "—", if (snap.tripMiles) "mi" else "km", mix, valueY, vsize, contentW)
            Tile.CONSUMPTION -> value(snap.consumption?.let { "%.1f".format(it) } ?: "—",
                "kWh/100km", mix, valueY, vsize, contentW)
            Tile.CHARGING -> {
                val cft = snap.chargingState
                // Order decides ties: active charging comes first, then the complete state, then
                // an idle available vehicle, and otherwise a dash.
                val (st, color) = when {
                    snap.charging -> "충전 중" to cAccent
                    cft == 2 -> "충전 완료" to cInk
                    snap.available -> "미충전" to cMuted
                    else -> "—" to cInk
                }
                fit(st, mix, valueY, vsize * 0.85f, contentW, color)
                if (snap.charging) snap.chargingKw?.let {
                    text("%.1f kW".format(it), mix, h * 0.90f, labelSize, cMuted, Style.regular) }
            }
            Tile.DOORS -> {
                val lockStr = when (snap.locked) { true -> "잠김"; false -> "해제"; null -> "—" }
                val lockColor = if (snap.locked == false) cDanger else cInk
                // 차 도식이 글자를 침범 못 하게 — 왼쪽 절반 폭으로 fit.
                fit(lockStr, mix, valueY, vsize * 0.85f, w * 0.5f - mix, lockColor)
                // Open doors come from `doorsOpen`, indexed in `topCar`'s dot order.
                topCar(canvas, w - mix - vsize, h * 0.58f, vsize, valueY, snap.doorsOpen)   // 열린 도어는 빨간 점
            }
            Tile.CLIMATE -> {
                val ac = snap.acOn
                // Off shows "OFF", on shows the set temperature, or "ON" when no temperature is
                // reported.
                val acStr = when (ac) { null -> "—"; false -> "OFF"; true -> snap.acTempC?.let { "$it°" } ?: "ON" }
                val acColor = if (ac == true) cAccent else cInk
                fit(acStr, mix, valueY, vsize, contentW, acColor)
                if (ac == true) snap.acWind?.let { wl ->
                    text("풍량 $wl", mix, h * 0.90f, labelSize, cMuted, Style.regular) }
            }
            Tile.WEATHER -> {
                // Taken from the shared `Weather` object, not from the vehicle snapshot.
                val now = Weather.now
                weatherIcon(canvas, w, h)
                value(now?.tempC?.let { "%.0f°".format(it) } ?: "—", "", mix, valueY, vsize, contentW)
                // 이름·최저최고·강수를 한 줄로 — 값이 없는 칸만 빠진다.
                val parts = ArrayList<String>(3)
                now?.label?.takeIf(String::isNotBlank)?.let(parts::add)
                if (now?.tmn != null || now?.tmx != null) {
                    parts.add("${now?.tmn?.let { "%.0f".format(it) } ?: "—"}° / ${now?.tmx?.let { "%.0f".format(it) } ?: "—"}°")
                }
                now?.pop?.takeIf { it > 0 }?.let { parts.add("강수 $it%") }
                // The key message appears only when no weather has arrived at all. A reading with
                // every part empty shows a dash.
                val line = if (parts.isEmpty()) (if (now == null) "키 필요" else "—") else parts.joinToString("  ·  ")
                // Keeps `0.34h` free on the right for the icon drawn by `weatherIcon`.
                fit(line, mix, h * 0.88f, labelSize, w - mix * 2 - h * 0.34f, cMuted, Style.regular)
            }
        }

        // 편집 모드 — 얇은 액센트 점선 테두리
        if (editing) {
            bg.style = Paint.Style.STROKE; bg.strokeWidth = h * 0.015f; bg.color = cAccent
            // Dashes and gaps scale with height. The path effect is cleared right after, so it
            // does not leak into the next frame's strokes.
            bg.setPathEffect(DashPathEffect(floatArrayOf(h * 0.06f, h * 0.04f), 0f))
            rectf.set(pad, pad, w - pad, h - pad)
            canvas.drawRoundRect(rectf, radius, radius, bg)
            bg.setPathEffect(null)
        }
        // Cleared so any `text` call made outside a frame draws nothing.
        drawCanvas = null
        // Requests the next vsync frame only if some dial was still easing during this one.
        if (animating) postInvalidateOnAnimation()
    }

    /** onDraw 동안만 유효. */
    private var drawCanvas: Canvas? = null

    /** 타이어 값 — 원시값은 kPa, 단위 설정에 따라 bar/psi 로 바꿔 보여준다. */
    private fun tyreText(kpa: Float) = when (tyreUnit) {
        // 1 psi is 6.89476 kPa, so 250 kPa shows as "36.3" psi, "250" kPa or "2.5" bar.
        2 -> "%.1f".format(kpa / 6.89476f)   // psi
        3 -> kpa.toInt().toString()
        else -> "%.1f".format(kpa / 100f)    // bar
    }

    /** 주행/전비 — 넓은 타일(span≥2). 왼쪽 값 블록 + 오른쪽 순간전비 차트. */
    private fun tripWide(cv: Canvas, w: Float, h: Float, s: VehicleData.Snapshot, mix: Float, vsize: Float, labelSize: Float) {
        // 왼쪽 값 블록 — 주행거리 큰 값·단위 + 주행시간·평균전비.
        val leftW = w * 0.40f
        // The left block takes 40% of the width, and its value is fitted to that width less the
        // margin.
        value(s.tripKm?.let { "%.1f".format(it) } ?: "—", if (s.tripMiles) "mi" else "km", mix, h * 0.66f, vsize * 0.9f, leftW - mix)
        val mi = s.tripMin
        // 75 minutes reads "주행 1시간 15분". Without data, the "—" placeholder text is shown.
        val timeStr = mi?.let { "주행 ${if (it >= 60) "${it / 60}시간 " else ""}${it % 60}분" } ?: "주행 시간 —"
        val avgStr = s.consumption?.let { "평균 %.1f".format(it) } ?: "평균 —"
        fit("$timeStr  ·  $avgStr kWh/100km", mix, h * 0.86f, labelSize * 0.9f, leftW - mix * 0.5f, cFaint, Style.regular)

        // 오른쪽 — 순간전비 라인 차트(음수=회생) + 기준(0)선 + 평균선(점선).
        val cx0 = w * 0.46f
        val cx1 = w - mix
        val top = h * 0.40f
        val base = h * 0.86f
        val hist = s.consHistory
        // Linear map from `lo`→`base` to `hi`→`top`. With -15..30, a value of 0 sits one third of
        // the way up.
        fun yOf(v: Float, lo: Float, hi: Float) = base - (v - lo) / (hi - lo) * (base - top)
        // 헤더 — 라벨 옆에 지금 값. 음수(회생)는 액센트 색.
        text("순간 전비", cx0, top - h * 0.04f, labelSize * 0.8f, cFaint, Style.regular)
        s.instantCons?.let {
            text("%.1f".format(it), cx1, top - h * 0.04f, labelSize * 0.9f, if (it < 0) cAccent else cInk, Style.medium, Paint.Align.RIGHT)
        }
        // NaN entries mark gaps. They are dropped for the range and the count, but kept in `hist`
        // for positioning.
        val values = hist?.filterNot { it.isNaN() }.orEmpty()
        // The range always includes -15..30 and widens with a 3-unit margin. Values of -20..25
        // give a range of -23..30.
        val lo = minOf(-15f, (values.minOrNull() ?: 0f) - 3f)      // 회생(음수) 보이게 하한 고정
        val hi = maxOf(30f, (values.maxOrNull() ?: 0f) + 3f)
        bg.shader = null
        // 기준선(0)
        bg.style = Paint.Style.STROKE; bg.strokeWidth = h * 0.006f; bg.color = cTrack
        // The zero line is drawn before the data, so the filled area and the curve cover it.
        cv.drawLine(cx0, yOf(0f, lo, hi), cx1, yOf(0f, lo, hi), bg)
        // 평균선(점선)
        s.consumption?.let {
            // The average line uses a fixed translucent colour rather than the accent.
            bg.color = Color.argb(140, 79, 227, 214); bg.setPathEffect(DashPathEffect(floatArrayOf(h * 0.03f, h * 0.03f), 0f))
            cv.drawLine(cx0, yOf(it, lo, hi), cx1, yOf(it, lo, hi), bg); bg.setPathEffect(null)
        }
        // Needs at least two real points. Otherwise the placeholder text is shown instead of a
        // chart.
        if (hist != null && values.size >= 2) {
            val n = hist.size
            // Spacing counts every slot, NaN included, so a gap keeps its horizontal place. The
            // coerce avoids dividing by zero when `n` is 1.
            val step = (cx1 - cx0) / (n - 1).coerceAtLeast(1)
            val line = Path(); val fill = Path(); var px = cx0; var pen = false
            for (i in 0 until n) {
                val v = hist[i]; val x = cx0 + i * step
                // A NaN lifts the pen, so the next real value starts a new segment instead of
                // bridging the gap.
                if (v.isNaN()) { pen = false; continue }
                val y = yOf(v, lo, hi)
                // Each new segment of the fill starts on the zero line, so the area is measured
                // from zero; regeneration fills below it.
                if (!pen) { line.moveTo(x, y); fill.moveTo(x, yOf(0f, lo, hi)); fill.lineTo(x, y); pen = true }
                else { line.lineTo(x, y); fill.lineTo(x, y) }
                // Tracks the x of the last real value, which the fill closure and the end dot both
                // use.
                px = x
            }
            fill.lineTo(px, yOf(0f, lo, hi)); fill.close()
            bg.style = Paint.Style.FILL
            // The fill fades from a stronger tint at the chart top to almost transparent at its
            // base.
            bg.shader = LinearGradient(0f, top, 0f, base, Color.argb(70, 79, 227, 214), Color.argb(8, 79, 227, 214), Shader.TileMode.CLAMP)
            cv.drawPath(fill, bg); bg.shader = null
            bg.style = Paint.Style.STROKE; bg.strokeWidth = h * 0.014f; bg.strokeCap = Paint.Cap.ROUND; bg.strokeJoin = Paint.Join.ROUND; bg.color = cAccent
            cv.drawPath(line, bg)
            // 끝점 — 지금 값 동그라미(채움).
            values.lastOrNull()?.let { lastV ->
                bg.style = Paint.Style.FILL
                // `px` and `lastV` both come from the last non-NaN entry, so the dot sits on the
                // end of the curve.
                cv.drawCircle(px, yOf(lastV, lo, hi), h * 0.020f, bg)
            }
        } else text("데이터 모으는 중", (cx0 + cx1) / 2f, (top + base) / 2f, labelSize * 0.8f, cFaint, Style.regular, Paint.Align.CENTER)
    }

    /** 값 + 작은 단위. 큰 값은 자동 축소하고, 단위는 남은 폭 안에 넣는다. */
    private fun value(v: String, unit: String, x: Float, y: Float, size: Float, maxW: Float) {
        // 단위 폭을 먼저 재어 큰 값이 뒤 단위와 겹치지 않게 한다.
        tp.typeface = Style.light; tp.textSize = size * 0.35f
        // Measures the unit at about the size it will be drawn, plus a gap, and takes that from
        // the width given to the value.
        val unitW = tp.measureText(unit) + size * 0.12f
        fit(v, x, y, size, maxW - unitW, cInk)
        // After `fit`, `tp` holds the fitted size, so the unit follows the value's actual drawn
        // width.
        text(unit, x + tp.measureText(v) + size * 0.10f, y, size * 0.32f, cMuted, Style.regular)
    }

    /** 차량 타일 — 오른쪽에 차 사진, 왼쪽에 SOC·주행 가능 거리, 그 사이에 기어, 아래에 상태 칩. */
    private fun hero(cv: Canvas, w: Float, h: Float, s: VehicleData.Snapshot, px: Float) {
        // Without the hero image, the gear is placed at `gearFloor` height and can use the whole
        // width up to the right edge.
        val b = CarArt.load(context, CarArt.Key.HERO)
        // Below a width-to-height ratio of 2.2, the photo is sized by width (42% of the tile)
        // instead of by height.
        val narrow = w < h * 2.2f
        val edge = h * 0.05f
        var carLeft = w - edge
        val gearFloor = h * 0.3f
        val gearY: Float
        if (b != null) {
            val aspect = b.width.toFloat() / b.height
            val dw = if (narrow) w * 0.42f else h * 1.02f * aspect
            val dh = dw / aspect
            val dx = w - dw - h * 0.02f
            val dy = if (narrow) h * 0.06f else h * 0.1f
            // 기어 글자는 사진의 보이는 영역 왼쪽까지, 세로로는 그 가운데에.
            val vis = visibleBounds(b)
            // `visibleBounds` gives the opaque box as fractions. A left fraction of 0.1 on a
            // 300-wide image placed at x 500 gives a `carLeft` of 530.
            carLeft = vis[0] * dw + dx
            // The gear letter is centred on the opaque part of the image, not on its padded frame.
            gearY = (vis[1] + vis[3]) * dh / 2f + dy
            glow.style = Paint.Style.FILL
            glow.color = Color.parseColor("#3320D6C6")
            glow.maskFilter = BlurMaskFilter(h * 0.18f, BlurMaskFilter.Blur.NORMAL)
            // A blurred oval under the lower part of the car, drawn before the bitmap so it shows
            // only around it.
            rectf.set(dx + dw * 0.18f, dh * 0.62f + dy, dw * 0.92f + dx, dy + dh * 0.86f)
            cv.drawOval(rectf, glow)
            rectf.set(dx, dy, dw + dx, dh + dy)
            // Opaque white with no shader, so the bitmap is drawn unchanged.
            bg.style = Paint.Style.FILL; bg.setShader(null); bg.color = Color.WHITE
            cv.drawBitmap(b, null, rectf, bg)
        } else gearY = gearFloor

        val tx = w * 0.02f + px
        val socStr = s.socPct?.toInt()?.toString() ?: "—"
        val socY = h * 0.6f
        val socSize = h * 0.36f
        text(socStr, tx, socY, socSize, cInk, Style.thin, letterSpacing = -0.03f)
        // Restores the paint the number was drawn with, so the percent sign follows its true
        // width.
        tp.typeface = Style.thin; tp.textSize = socSize; tp.letterSpacing = -0.03f
        text("%", tx + tp.measureText(socStr) + h * 0.03f, socY, h * 0.11f, cMuted, Style.regular)
        val rangeStr = s.rangeKm?.let { "$it ${if (s.rangeMiles) "mi" else "km"}" } ?: "—"
        val rangeY = h * 0.76f
        val rangeSize = h * 0.13f
        text(rangeStr, tx, rangeY, rangeSize, cInk, Style.light)
        tp.typeface = Style.light; tp.textSize = rangeSize
        // The end of the range text, used to place the caption and later the left bound for the
        // gear.
        val rangeEnd = tp.measureText(rangeStr) + tx
        val gap = h * 0.06f
        val capSize = h * 0.085f
        text("주행 가능", rangeEnd + gap, rangeY, capSize, cFaint, Style.regular)

        // The gear is hidden when the vehicle is unavailable or reports the placeholder label.
        if (s.available && s.gearLabel != "–") {
            val gear = s.gearLabel
            val caption = when (gear) { "R" -> "후진"; "P" -> "주차"; "N" -> "중립"; else -> "주행" }
            var gearSize = if (narrow) h * 0.52f else h * 0.62f
            tp.typeface = Style.light; tp.textSize = rangeSize; tp.letterSpacing = 0f
            val afterRange = tx + tp.measureText(rangeStr) + gap
            tp.textSize = capSize; tp.typeface = Style.regular
            // The gear's left bound clears the range text, its caption and an extra gap.
            val left = afterRange + tp.measureText("주행 가능") + edge + h * 0.04f
            // The right bound stops just short of the car's visible left edge.
            val right = carLeft - h * 0.02f
            val gx = (left + right) / 2f
            tp.typeface = Style.bold; tp.textSize = gearSize; tp.letterSpacing = 0f
            val gw = tp.measureText(gear)
            val room = (right - left) * 0.92f
            // 자리가 모자라면 기어 글자를 줄인다(하한 있음).
            if (gw > room && gw > 0f) {
                // With a size of 124, a measured width of 200 and a room of 100, the new size
                // would be 62 but is raised to the `0.3h` floor if lower.
                gearSize = maxOf(gearFloor, gearSize * room / gw)
                tp.textSize = gearSize
                tp.measureText(gear)
            }
            // Shifted down by 14% of the size, so the glyph's visual middle sits near `gearY`.
            val gy = gearY + gearSize * 0.14f
            val modeColor = Style.modeColor(DashConfig(context).driveModeKey(s.driveMode)) ?: cAccent
            tp.textAlign = Paint.Align.CENTER
            tp.typeface = Style.bold
            // Two blurred copies are drawn under the crisp letter: a wide orange one whose size
            // and green channel follow `flamePhase`, and a tighter yellow one.
            if (flaming) {
                // 불꽃 — 위상에 따라 흔들리는 주황 번짐 두 겹.
                val k = (sin(flamePhase) + 1f) / 2f * 0.28f + 0.72f
                tp.color = Color.rgb(255, (90 + 70 * k).toInt(), 30)
                tp.alpha = 255
                tp.maskFilter = BlurMaskFilter((k * 0.14f + 0.3f) * gearSize, BlurMaskFilter.Blur.NORMAL)
                cv.drawText(gear, gx, gy, tp)
                tp.maskFilter = BlurMaskFilter(gearSize * 0.12f, BlurMaskFilter.Blur.NORMAL)
                tp.color = Color.rgb(255, 200, 80)
                cv.drawText(gear, gx, gy, tp)
                tp.maskFilter = null
            } else {
                // Without the flame, one soft halo in the mode colour at alpha 190.
                tp.color = modeColor
                tp.alpha = 190
                tp.maskFilter = BlurMaskFilter(gearSize * 0.24f, BlurMaskFilter.Blur.NORMAL)
                cv.drawText(gear, gx, gy, tp)
                // The mask filter and alpha are cleared, because `text` does not reset them and
                // the crisp letter must be sharp.
                tp.maskFilter = null
                tp.alpha = 255
            }
            text(gear, gx, gy, gearSize, modeColor, Style.bold, Paint.Align.CENTER)
            text(caption, gx, gy + h * 0.1f, h * 0.065f, modeColor, Style.medium, Paint.Align.CENTER, letterSpacing = 0.14f)
        }

        // 상태 칩 — 왼쪽부터 차례로 붙인다.
        var chipX = tx
        // Each chip measures its label, draws a pill, and moves `chipX` right, so chips appear in
        // call order.
        fun chip(label: String, on: Boolean, color: Int) {
            tp.typeface = Style.medium
            val size = h * 0.08f
            tp.textSize = size
            tp.letterSpacing = 0.02f
            val tw = tp.measureText(label)
            val ch = h * 0.115f
            val cw = tw + h * 0.14f
            val cy = h * 0.805f
            rectf.set(chipX, cy, chipX + cw, cy + ch)
            bg.style = Paint.Style.FILL
            // An active chip is tinted with its colour at alpha 60. An inactive chip gets the
            // plain glass tint and faint text.
            bg.color = if (on) Color.argb(60, Color.red(color), Color.green(color), Color.blue(color))
                else Color.parseColor("#14FFFFFF")
            cv.drawRoundRect(rectf, ch / 2, ch / 2, bg)
            text(label, chipX + h * 0.07f, ch * 0.7f + cy, size, if (on) color else cFaint, Style.medium, letterSpacing = 0.02f)
            chipX += cw + h * 0.05f
        }
        when (s.locked) {
            true -> chip("잠김", true, cAccent)
            false -> chip("해제", true, cDanger)
            null -> chip("잠금 —", false, cFaint)
        }
        // The status text appears as a red chip only when the vehicle data is unavailable and a
        // status is non-empty.
        if (!s.available && s.sdkStatus.isNotEmpty()) chip(s.sdkStatus, true, cDanger)
        if (s.charging) {
            val kw = s.chargingKw?.let { " %.1f kW".format(it) } ?: ""
            chip("충전 중$kw", true, cAccent)
        }
    }

    // 사진 타일 — 넓은 타일에만 오른쪽에 그린다. 반환값은 글자가 쓸 수 있는 오른쪽 경계.
    private fun drawArt(cv: Canvas, w: Float, h: Float, s: VehicleData.Snapshot): Float {
        // Only wide tiles of at least 1.45 times their height get a picture. In every other case
        // the full width stays available for text.
        if (span < 2 || w < h * 1.45f) return w
        // [kind, 높이 배율, 비활성(연하게) 여부] — 충전·온도는 꺼져 있을 때 사진을 흐리게
        val (kind, scale, dim) = when (tile) {
            Tile.TRIP -> if (span >= 2) return w else Triple(CarArt.Key.TRIP, 0.90f, false)
            Tile.CONSUMPTION -> Triple(CarArt.Key.ENERGY, 0.90f, false)
            Tile.CHARGING -> Triple(CarArt.Key.CHARGE, 0.98f, !s.charging && s.available)
            Tile.CLIMATE -> Triple(CarArt.Key.CLIMATE, 0.96f, s.acOn == false)
            else -> return w
        }
        // A missing image leaves the full width for text.
        val b = CarArt.load(context, kind) ?: return w
        var bh = h * scale
        // The width is derived from the bitmap's aspect at the chosen height.
        var bw = b.width * bh / b.height
        // 폭이 글씨 자리를 침범하면 폭 기준으로 다시 줄인다.
        val maxW = (if (tile == Tile.BATTERY) 0.18f else 0.5f) * w
        // If the width passes the cap, height is recomputed from the capped width, keeping the
        // aspect.
        if (bw > maxW) { bw = maxW; bh = b.height * bw / b.width }
        val right = w - h * 0.05f
        val left = right - bw
        // 세로 중앙 정렬
        val mainY = h * 0.60f
        // Vertically centred on 60% of the height, the same line the content values sit near.
        rectf.set(left, mainY - bh / 2, right, mainY + bh / 2)
        // 충전 중 — 사진 아래에 글로우를 깐다.
        if (tile == Tile.CHARGING && s.charging) {
            glow.style = Paint.Style.FILL; glow.color = Color.parseColor("#4020D6C6")
            glow.maskFilter = BlurMaskFilter(h * 0.16f, BlurMaskFilter.Blur.NORMAL)
            cv.drawOval(RectF(left + bw * 0.15f, mainY + bh * 0.10f, right - bw * 0.1f, mainY + bh * 0.42f), glow)
        }
        bg.style = Paint.Style.FILL; bg.setShader(null); bg.color = Color.WHITE
        // 비활성은 알파로 흐리게.
        bg.alpha = if (dim) 110 else 255
        cv.drawBitmap(b, null, rectf, bg)
        bg.alpha = 255                                         // 다음 그리기에 영향 없게 복원

        // Text may run 10% of the way into the image box. A box starting at 600 with width 300
        // returns 630.
        return left + bw * (if (tile == Tile.BATTERY) 0f else 0.10f)
    }

    // ── 날씨 픽토그램 — 드로어블 캐시 ──
    private val wxDraw = HashMap<Int, Drawable?>()
    /**
     * `mutate` gives this view its own drawable state, so `setBounds` does not affect other users.
     * `getOrPut` treats a stored null as absent and will retry it.
     */
    private fun wx(res: Int): Drawable? = wxDraw.getOrPut(res) {
        runCatching { ContextCompat.getDrawable(context, res)?.mutate() }.getOrNull()
    }

    /** 날씨 아이콘 — 값이 없거나 모르는 코드면 온도계. 해·구름은 밤이면 밤 그림. */
    private fun weatherIcon(cv: Canvas, w: Float, h: Float) {
        val night = CarTheme.isNight(context)
        // Only the day/night pairs check `night`. Any unknown or missing code falls back to the
        // thermometer.
        val res = when (Weather.now?.icon) {
            "sun" -> if (night) R.drawable.wx_clear_night else R.drawable.wx_clear_day
            "cloudy" -> if (night) R.drawable.wx_partly_cloudy_night else R.drawable.wx_partly_cloudy_day
            "overcast" -> R.drawable.wx_overcast
            "rain" -> R.drawable.wx_rain
            "snow" -> R.drawable.wx_snow
            "thunder" -> R.drawable.wx_thunderstorm
            "fog" -> R.drawable.wx_fog
            else -> R.drawable.wx_thermometer
        }
        val drawable = wx(res) ?: return
        // Half the height, but never more than 38% of the width on a narrow tile.
        val size = (h * 0.50f).coerceAtMost(w * 0.38f)
        // Centred `0.14h` in from the right edge, beside the area the weather text leaves free.
        val cx = w - h * 0.14f - size / 2; val cy = h * 0.46f
        val l = (cx - size / 2).toInt(); val t = (cy - size / 2).toInt()
        drawable.setBounds(l, t, (cx + size / 2).toInt(), (cy + size / 2).toInt())
        drawable.draw(cv)
    }

    /**
     * Stroke-only pictograms in the muted colour, sized from `sz`. Shader and path effect are
     * cleared first because `bg` may still carry them.
     */
    private fun drawIcon(cv: Canvas, cx: Float, cy: Float, sz: Float) {
        bg.style = Paint.Style.STROKE; bg.strokeWidth = sz * 0.11f
        bg.strokeCap = Paint.Cap.ROUND; bg.strokeJoin = Paint.Join.ROUND; bg.color = cMuted
        bg.shader = null; bg.pathEffect = null
        // Half size; every shape is laid out as a fraction of it around the centre.
        val s = sz / 2
        path.reset()
        when (tile) {
            // Closed trapezoid body with two circles for wheels.
            Tile.CAR, Tile.DOORS -> {   // 차 실루엣 + 바퀴
                path.moveTo(cx - s, cy + s * 0.4f); path.lineTo(cx - s * 0.7f, cy - s * 0.4f)
                path.lineTo(cx + s * 0.7f, cy - s * 0.4f); path.lineTo(cx + s, cy + s * 0.4f); path.close()
                cv.drawPath(path, bg)
                cv.drawCircle(cx - s * 0.55f, cy + s * 0.45f, s * 0.18f, bg)
                cv.drawCircle(cx + s * 0.55f, cy + s * 0.45f, s * 0.18f, bg)
            }
            Tile.BATTERY, Tile.CHARGING -> {   // 번개
                path.moveTo(cx + s * 0.15f, cy - s); path.lineTo(cx - s * 0.55f, cy + s * 0.15f)
                path.lineTo(cx, cy + s * 0.15f); path.lineTo(cx - s * 0.15f, cy + s)
                path.lineTo(cx + s * 0.55f, cy - s * 0.15f); path.lineTo(cx, cy - s * 0.15f); path.close()
                cv.drawPath(path, bg)
            }
            Tile.SPEED -> {      // 계기 반원 + 바늘
                rectf.set(cx - s, cy - s * 0.8f, cx + s, cy + s * 1.2f)
                // A 220° arc starting at 160°, leaving an open bottom like a gauge.
                cv.drawArc(rectf, 160f, 220f, false, bg)
                cv.drawLine(cx, cy + s * 0.2f, cx + s * 0.5f, cy - s * 0.35f, bg)
            }
            Tile.TEMP -> {       // 온도계
                cv.drawLine(cx, cy - s * 0.9f, cx, cy + s * 0.2f, bg)
                cv.drawCircle(cx, cy + s * 0.55f, s * 0.35f, bg)
            }
            Tile.ODO, Tile.TRIP -> {   // 도로 — 양쪽 가장자리 + 가운데 차선
                // Two separate sub-paths for the road edges, converging toward the top. The centre
                // dashes are separate lines.
                path.moveTo(cx - s * 0.8f, cy + s); path.lineTo(cx - s * 0.3f, cy - s)
                path.moveTo(cx + s * 0.8f, cy + s); path.lineTo(cx + s * 0.3f, cy - s)
                cv.drawPath(path, bg)
                cv.drawLine(cx, cy - s * 0.6f, cx, cy - s * 0.2f, bg)
                cv.drawLine(cx, cy + s * 0.2f, cx, cy + s * 0.6f, bg)
            }
            Tile.CONSUMPTION -> {      // 전비 = 잎
                path.moveTo(cx - s, cy + s * 0.8f)
                path.quadTo(cx - s * 0.2f, cy - s * 1.2f, cx + s, cy - s * 0.8f)
                path.quadTo(cx + s * 0.6f, cy + s * 0.9f, cx - s, cy + s * 0.8f)
                cv.drawPath(path, bg)
            }
            Tile.TYRE -> {       // 타이어 링
                cv.drawCircle(cx, cy, s * 0.95f, bg)
                cv.drawCircle(cx, cy, s * 0.45f, bg)
            }
            Tile.WEATHER -> Unit            // 날씨는 제목 아이콘 없음
            Tile.CLIMATE -> {      // 에어컨 팬 — 프로펠러
                for (i in 0..2) {
                    // Blades at 90°, 210° and 330°, evenly spaced by 120°.
                    val rad = Math.toRadians((90 + i * 120).toDouble())
                    cv.drawLine(cx, cy, cx + (s * 0.9f * cos(rad)).toFloat(), cy + (s * 0.9f * sin(rad)).toFloat(), bg)
                }
                cv.drawCircle(cx, cy, s * 0.22f, bg)
            }
        }
    }

    // ── 차량 도식 ──

    private val art = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // 비트맵의 보이는(불투명) 영역 — 비율 [0..1] 로 left, top, right, bottom. 마지막 비트맵 기준으로 캐시.
    private var vbFor: Bitmap? = null
    private var visibleBox = floatArrayOf(0f, 0f, 1f, 1f)
    /**
     * Finds the opaque box of a bitmap as fractions. The result is cached for the last bitmap
     * only, compared by identity.
     */
    private fun visibleBounds(b: Bitmap): FloatArray {
        if (vbFor === b) return visibleBox
        // Scaled to 160 pixels wide to bound the scan. An 800×400 image becomes 160×80, and
        // `maxOf` keeps at least one row.
        val sw = 160; val sh = maxOf(1, (b.height.toLong() * sw / b.width).toInt())
        val small = Bitmap.createScaledBitmap(b, sw, sh, false)
        val px = IntArray(sw * sh); small.getPixels(px, 0, sw, 0, 0, sw, sh)
        var minX = sw; var maxX = -1; var minY = sh; var maxY = -1
        // Pixels with alpha above 40 count as visible, so faint shadows do not widen the box.
        for (y in 0 until sh) for (x in 0 until sw) if ((px[y * sw + x] ushr 24) > 40) {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // A fully transparent image falls back to the whole frame.
        visibleBox = if (maxX < 0) floatArrayOf(0f, 0f, 1f, 1f)
            else floatArrayOf(minX / sw.toFloat(), minY / sh.toFloat(), (maxX + 1) / sw.toFloat(), (maxY + 1) / sh.toFloat())
        vbFor = b
        return visibleBox
    }

    /**
     * 위에서 본 차 — 사진이 없으면 도형으로 대신 그린다. [doors] 가 있으면 도어마다 점(열림은 빨강 + 선).
     * 반환값은 차가 차지한 사각형(공유 [rectf]).
     */
    private fun topCar(cv: Canvas, cx: Float, cy: Float, bw: Float, bh: Float, doors: BooleanArray?): RectF {
        // Returns the rectangle the car occupies: the bitmap's aspect when it exists, otherwise a
        // drawn outline.
        val b = CarArt.load(context, CarArt.Key.TOP)
        // Without a bitmap, a fixed 417:577 width-to-height ratio is used. With `bh` of 100, `cw`
        // is about 72.3.
        val cw = (b?.width?.toFloat() ?: 417f) * bh / (b?.height?.toFloat() ?: 577f)
        val left = cx - cw / 2
        val top = cy - bh / 2
        val right = cw / 2 + cx
        val bottom = cy + bh / 2
        rectf.set(left, top, right, bottom)
        if (b == null) {
            bg.style = Paint.Style.FILL; bg.setShader(null)
            bg.color = Color.parseColor("#3AFFFFFF")
            // The drawn body's half-width is 34% of the box width. Every outline coordinate is a
            // fraction of it or of `bh`.
            val hw = cw * 0.34f
            val y0 = cy - bh * 0.5f
            val y1 = cy + bh * 0.5f
            // 차체
            path.reset()
            val nose = 0.78f * hw
            val noseL = cx - nose
            val noseY = y0 + 0.04f * bh
            path.moveTo(noseL, noseY)
            val noseR = cx + nose
            path.quadTo(cx, y0 - 0.02f * bh, noseR, noseY)
            val flare = 1.02f * hw
            val flareY = y0 + 0.18f * bh
            val sideR = cx + hw
            val sideTop = y0 + 0.34f * bh
            path.quadTo(cx + flare, flareY, sideR, sideTop)
            val sideBottom = y1 - bh * 0.1f
            path.lineTo(sideR, sideBottom)
            val tail = 0.8f * hw
            path.quadTo(sideR, y1, cx + tail, y1)
            path.lineTo(cx - tail, y1)
            val sideL = cx - hw
            path.quadTo(sideL, y1, sideL, sideBottom)
            path.lineTo(sideL, sideTop)
            path.quadTo(cx - flare, flareY, noseL, noseY)
            path.close()
            cv.drawPath(path, bg)
            // 앞유리
            bg.color = Color.parseColor("#33000000")
            path.reset()
            val glassW = 0.62f * hw
            val glassTop = y0 + 0.3f * bh
            path.moveTo(cx - glassW, glassTop)
            path.lineTo(glassW + cx, glassTop)
            val glassBottom = y0 + 0.44f * bh
            path.lineTo(noseR, glassBottom)
            path.lineTo(noseL, glassBottom)
            path.close()
            cv.drawPath(path, bg)
            // 지붕
            val roofW = 0.72f * hw
            rectf.set(cx - roofW, y0 + 0.46f * bh, roofW + cx, y1 - 0.22f * bh)
            val roofR = 0.15f * hw
            cv.drawRoundRect(rectf, roofR, roofR, bg)
            // 뒷유리
            val rearW = 0.7f * hw
            rectf.set(cx - rearW, y1 - 0.2f * bh, rearW + cx, y1 - 0.08f * bh)
            val rearR = hw * 0.12f
            cv.drawRoundRect(rectf, rearR, rearR, bg)
            // 사이드미러
            bg.color = Color.parseColor("#3AFFFFFF")
            val mirrorOut = 1.22f * hw
            val mirrorTop = y0 + 0.36f * bh
            val mirrorIn = 0.98f * hw
            val mirrorBottom = y0 + 0.41f * bh
            rectf.set(cx - mirrorOut, mirrorTop, cx - mirrorIn, mirrorBottom)
            val mirrorR = hw * 0.05f
            cv.drawRoundRect(rectf, mirrorR, mirrorR, bg)
            rectf.set(cx + mirrorIn, mirrorTop, cx + mirrorOut, mirrorBottom)
            cv.drawRoundRect(rectf, mirrorR, mirrorR, bg)
            // The windows and mirrors reused `rectf`, so it is reset to the car box before being
            // returned.
            rectf.set(left, top, right, bottom)
        } else {
            glow.style = Paint.Style.FILL
            glow.color = Color.parseColor("#2A20D6C6")
            glow.maskFilter = BlurMaskFilter(bh * 0.12f, BlurMaskFilter.Blur.NORMAL)
            // The glow oval is inset 10% at each side and sits mostly in the lower part of the
            // box.
            val inset = cw * 0.1f
            cv.drawOval(RectF(rectf.left + inset, rectf.top + 0.15f * bh, rectf.right - inset,
                rectf.bottom - bh * 0.05f), glow)
            bg.style = Paint.Style.FILL; bg.setShader(null); bg.color = Color.WHITE
            cv.drawBitmap(b, null, rectf, bg)
        }
        // Without door data only the car is drawn.
        if (doors == null) return rectf
        // Dots at 12% and 88% of the width and at 40% and 60% of the height. Indices 0 and 1 are
        // on the left side, 2 and 3 on the right.
        listOf(0.12f to 0.4f, 0.12f to 0.6f, 0.88f to 0.4f, 0.88f to 0.6f).forEachIndexed { i, (fx, fy) ->
            val open = doors.getOrNull(i) == true
            val dx = rectf.left + fx * cw
            val dy = rectf.top + fy * bh
            bg.style = Paint.Style.FILL
            bg.color = if (open) cDanger else cAccent
            // `glow` copies the fill colour and style before the blur, so the halo matches the
            // dot.
            glow.set(bg)
            val blur = bh * 0.05f
            glow.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            val dot = 0.035f * bh
            cv.drawCircle(dx, dy, dot, glow)
            cv.drawCircle(dx, dy, dot, bg)
            if (open) {
                // 열린 도어 — 바깥쪽으로 뻗은 짧은 선
                bg.style = Paint.Style.STROKE
                bg.strokeWidth = 0.025f * bh
                bg.strokeCap = Paint.Cap.ROUND
                // Left-side doors point the line left, right-side doors right.
                val dir = if (fx < 0.5f) -1f else 1f
                cv.drawLine(dx, dy - blur, dx + dir * bh * 0.1f, dy + 0.06f * bh, bg)
            }
        }
        return rectf
    }

    // ── 계기 · 다이얼 ──
    // 지난 구간은 SweepGradient(deep→accent) + BlurMaskFilter 글로우로 채운다.
    private fun dial(cv: Canvas, cx: Float, cy: Float, r: Float, value: Double?, accent: Int, deep: Int, legend: String?,
        vmax: Float = 200f, ticks: Int = 20, labelEvery: Int = 4, labelFmt: (Int) -> String = { it.toString() },
        unit: String = "km/h", readout: (Double) -> String = { it.toInt().toString() }) {
        // 이징 키는 표시 라벨 — 계기마다 따로 따라간다.
        val shown = ease(legend ?: unit, (value ?: 0.0).toFloat().coerceIn(0f, vmax))
        val start = 135f; val sweep = 270f; val stroke = r * 0.13f
        // Maps a value linearly onto the 270° sweep. Half of `vmax` lands at 270°, the top of the
        // dial.
        fun ang(v: Float) = start + sweep * v / vmax
        rectf.set(cx - r, cy - r, cx + r, cy + r)
        bg.style = Paint.Style.STROKE; bg.strokeCap = Paint.Cap.BUTT; bg.shader = null
        bg.strokeWidth = stroke; bg.color = cTrack
        // The full track is drawn first, so the filled part and the ticks sit on top of it.
        cv.drawArc(rectf, start, sweep, false, bg)
        if (value != null) {
            // 지난 구간 채움 — SweepGradient (deep→accent) + 글로우.
            val a0 = ang(shown)
            glow.set(bg); glow.color = accent; glow.maskFilter = BlurMaskFilter(r * 0.12f, BlurMaskFilter.Blur.NORMAL)
            // Sweep is the angle past the start. A value of 0 draws nothing.
            cv.drawArc(rectf, start, a0 - start, false, glow)
            bg.shader = SweepGradient(cx, cy, intArrayOf(deep, accent, accent), floatArrayOf(0.35f, 0.9f, 1f))
            cv.drawArc(rectf, start, a0 - start, false, bg); bg.shader = null
        }
        // 눈금 — 짝수 눈금은 길게, labelEvery 마다 숫자.
        bg.strokeCap = Paint.Cap.ROUND
        // tickValue is the value per tick. Speed gives 200/20 = 10 km/h per tick with
        // labels at 0, 40 … 200; rpm gives 1000 per tick with labels 0, 4k … 16k.
        val tickValue = vmax / ticks
        for (i in 0..ticks) {
            val rad = Math.toRadians(ang(i * tickValue).toDouble())
            // Every second tick is long and thicker, with lengths taken from `stroke` and the
            // radius.
            val big = i % 2 == 0
            val tl = if (big) stroke else r * 0.074f
            val r1 = r - stroke; val r2 = r1 - tl
            bg.strokeWidth = r * (if (big) 0.024f else 0.015f)
            // Ticks at or below the eased value are drawn in ink and the rest faint, so the lit
            // ticks follow the needle.
            bg.color = if (i * tickValue <= shown) cInk else cFaint
            cv.drawLine(cx + (r1 * cos(rad)).toFloat(), cy + (r1 * sin(rad)).toFloat(),
                cx + (r2 * cos(rad)).toFloat(), cy + (r2 * sin(rad)).toFloat(), bg)
            // Labels sit at 70% of the radius. The torque dial labels every third tick: 0, 150,
            // 300 Nm or lb·ft, and 0, 15, 30 kgf·m.
            if (i % labelEvery == 0) text(labelFmt((i * tickValue).toInt()), cx + ((r * 0.70f) * cos(rad)).toFloat(), cy + ((r * 0.70f) * sin(rad)).toFloat() + r * 0.074f,
                r * 0.176f, cMuted, Style.regular, Paint.Align.CENTER)
        }
        // 바늘 — 데이터 없으면 생략.
        if (value != null) {
            val rad = Math.toRadians(ang(shown).toDouble())
            // The needle starts just outside the pivot disc and reaches 86% of the radius. The
            // disc drawn later covers its base.
            val pivot = r * 0.46f
            val bx = cx + (pivot * 1.08f * cos(rad)).toFloat(); val by = cy + (pivot * 1.08f * sin(rad)).toFloat()
            val nx = cx + (r * 0.86f * cos(rad)).toFloat(); val ny = cy + (r * 0.86f * sin(rad)).toFloat()
            bg.style = Paint.Style.STROKE; bg.strokeWidth = r * 0.041f; bg.color = accent
            glow.set(bg); glow.maskFilter = BlurMaskFilter(r * 0.09f, BlurMaskFilter.Blur.NORMAL)
            cv.drawLine(bx, by, nx, ny, glow)
            cv.drawLine(bx, by, nx, ny, bg)
        }
        // 피벗 디스크
        bg.style = Paint.Style.FILL; bg.color = Color.parseColor("#CC0B1220")
        // A fixed dark disc under the readout, so the value stays legible over the track and
        // needle.
        cv.drawCircle(cx, cy, r * 0.46f, bg)
        bg.style = Paint.Style.STROKE; bg.strokeWidth = r * 0.018f; bg.color = cGlassEdge
        cv.drawCircle(cx, cy, r * 0.46f, bg)
        // 중앙 판독 — 값 + 단위.
        text(if (value != null) readout(value) else "–", cx, cy + r * 0.16f, r * 0.456f, cInk, Style.thin, Paint.Align.CENTER, letterSpacing = -0.03f)
        text(unit, cx, cy + r * 0.37f, r * 0.16f, cFaint, Style.regular, Paint.Align.CENTER)
        if (legend != null) text(legend, cx, cy + r * 0.74f, r * 0.17f, accent, Style.medium, Paint.Align.CENTER, letterSpacing = 0.10f)
    }

    private fun drawGauge(cv: Canvas, w: Float, h: Float, s: VehicleData.Snapshot, mix: Float, labelSize: Float) {
        // 모터 측정값 — 배열에서 값이 있는(Int.MIN_VALUE 아닌) 첫 칸.
        val mSpd = s.motorRpm?.asIterable()?.firstNotNullOfOrNull { it.takeIf { v -> v != Int.MIN_VALUE }?.toDouble() }
        val mTrq = s.motorTorque?.asIterable()?.firstNotNullOfOrNull { it.takeIf { v -> v != Int.MIN_VALUE }?.toDouble() }
        val mTmp = s.motorTempC?.asIterable()?.firstNotNullOfOrNull { it.takeIf { v -> v != Int.MIN_VALUE }?.toDouble() }   // Int.MIN_VALUE = 이 칸 값 없음

        // 켠 보조 계기만큼 다이얼 추가(속도는 항상 포함).
        val showRpm = !onlySpeed && rpmAnalog && s.motorRpm != null
        val showTorque = !onlySpeed && torqueAnalog && s.motorTorque != null
        val showTemp = !onlySpeed && tempAnalog && s.motorTempC != null
        val showGps = gpsAnalog && !onlySpeed
        // Counts the speed dial plus each enabled extra dial, including the GPS dial.
        var blk = 1 + listOf(showRpm, showTorque, showTemp, showGps && !onlySpeed).count { it }
        // 카드 안쪽 좌우 여백을 먼저 뺀다 — 계기 폭/간격 분배는 이 [blkW] 위에서 산출된다.
        val pad = h * 0.16f
        val blkGap = h * 0.07f
        // The usable row width after both side paddings. All radius and gap math works inside it.
        val blkW = w - 2 * pad

        // GPS 다이얼이 꺼져 있으면 GPS 속도를 숫자 칸으로 붙인다 — 다이얼이 너무 작아지면 뺀다.
        val canAttachGps = !showGps && !onlySpeed
        var addGps = canAttachGps
        val nslot = blk + if (addGps) 1 else 0      // 숫자 칸 포함한 전체 컬럼 수
        val heightSelectedRadius = h * 0.41f
        // The radius fills `nslot` equal columns with minimum gaps, capped by height. At `w` 1000
        // and `h` 200 with speed plus the GPS column, r is 82.
        var r = minOf(heightSelectedRadius, (blkW - (nslot - 1) * blkGap) / (nslot * 2f))
        // If the extra column shrinks dials below `0.25h`, it is dropped and the radius is
        // recomputed. At `w` 600, `h` 200 and five columns, r is 48, so four columns are used with
        // r 61.75.
        if (addGps && r < h * 0.25f) {
            r = minOf(heightSelectedRadius, (blkW - (blk - 1) * blkGap) / (blk * 2f))
            addGps = false
        } else blk = nslot
        // Leftover width is spread between columns but never less than `blkGap`. With r 82 on a
        // 936 width and two columns, the gap is 608.
        val gap = if (blk > 1) ((blkW - blk * 2f * r) / (blk - 1)).coerceAtLeast(blkGap) else 0f
        val diameter = 2f * r
        val total = blk * diameter + (blk - 1) * gap
        // 카드 가로 중앙 정렬 — 첫 다이얼의 시작점을 남는 가로 절반만큼 민다.
        val start = pad + (blkW - total) / 2f + r
        val step = gap + diameter
        var i = 0
        // Each call returns the next column's centre and advances `i`, so the order of the calls
        // below is the left-to-right order on screen.
        fun colX(): Float = start + step * i++
        val dk = DashConfig(context)
        val mode = dk.driveModeKey(s.driveMode)
        // The torque scale per unit: 400 Nm or 300 lb·ft, each at 50 per tick, and 40 kgf·m at 5
        // per tick.
        val tmax = when (torqueUnit) { 1 -> 40f; 2 -> 300f; else -> 400f }
        val torqueTicks = if (torqueUnit == 2) 6 else 8
        // Only these three mode keys tint the speed dial. Other modes use the palette accent.
        val modeAcc = when (mode) { "sport" -> Style.modeSport; "eco" -> Style.modeEco; "winter" -> Style.modeWinter; else -> null }
        // 다이얼 y — 카드 세로 중앙.
        val dialY = h * 0.51f
        // 속도계 — 주행 모드 색(없으면 액센트).
        dial(cv, colX(), dialY, r, s.speedKmh, modeAcc ?: cAccent, modeAcc ?: cAccentDeep, "속도")
        // Same condition as `showGps`, so the count in `blk` and the columns consumed here agree.
        if (gpsAnalog && !onlySpeed) dial(cv, colX(), dialY, r, s.gpsKmh, cInk, cMuted, "GPS")
        if (showRpm) dial(cv, colX(), dialY, r, mSpd, cAccent, cAccentDeep, "모터", 16000f, 16, 4,
            { v -> if (v == 0) "0" else "${v / 1000}k" }, "rpm")
        if (showTorque) {
            // Uses the magnitude, so negative torque still moves the needle up the scale.
            val tq = mTrq?.let { abs(it) * torqueK() }
            dial(cv, colX(), dialY, r, tq, cAccent, cAccentDeep, "토크", tmax, torqueTicks, 3, { "$it" }, torqueUnitLabel(), { torqueText(it) })
        }
        var tempHot = false
        // At 120 °C or more, both the fill and the legend switch to the danger colour. The
        // temperature dial spans 0–160 with labels every 40.
        if (showTemp) { tempHot = (mTmp ?: 0.0) >= 120.0
            dial(cv, colX(), dialY, r, mTmp, if (tempHot) cDanger else cAccent, if (tempHot) cDanger else cAccentDeep, "모터 온도", 160f, 16, 4, { "$it" }, "°C") }
        // GPS 속도 숫자 칸
        if (addGps) {
            val cx = colX()
            text("GPS", cx, dialY - h * 0.12f, blkGap, cFaint, Style.regular, Paint.Align.CENTER, letterSpacing = 0.10f)
            text(s.gpsKmh?.toInt()?.toString() ?: "–", cx, dialY + blkGap, h * 0.18f, cInk, Style.thin, Paint.Align.CENTER, letterSpacing = -0.03f)
            text("km/h", cx, dialY + pad, h * 0.06f, cFaint, Style.regular, Paint.Align.CENTER)
        }
        // 다이얼에 안 올린 모터 값들은 계기 아래 한 줄에 둔다.
        motorLine(s, showRpm, showTorque, showTemp)?.let {
            fit(it, pad, h * 0.96f, h * 0.06f, blkW, cFaint, Style.regular)
        }
    }

    /** 토크 표시 배율 — 저장 단위가 Nm 이고 여기서 곱만으로 바꾼다. */
    private fun torqueK() = when (torqueUnit) { 1 -> 0.101972f; 2 -> 0.737562f; else -> 1f }
    private fun torqueUnitLabel() = when (torqueUnit) { 1 -> "kgf·m"; 2 -> "lb·ft"; else -> "Nm" }
    // kgf·m 는 0.1 단위, 나머지는 정수
    private fun torqueText(v: Double) = if (torqueUnit == 1) "%.1f".format(v) else v.toInt().toString()

    /**
     * 한 줄 — 다이얼이 안 그린 모터 값만. 한 개도 없으면 null(줄 자체를 안 넣음).
     */
    private fun motorLine(s: VehicleData.Snapshot, rpmOnDial: Boolean, torqueOnDial: Boolean, tempOnDial: Boolean): String? {
        // 값이 있는 칸만; 하나도 없으면 null
        fun real(a: IntArray?): List<Int>? = a?.filter { it != Int.MIN_VALUE }?.takeIf { it.isNotEmpty() }
        val parts = ArrayList<String>()
        if (!rpmOnDial) {
            real(s.motorRpm)?.let { parts.add(it.joinToString(" · ") { v -> "$v" } + " rpm") }
        }
        if (!torqueOnDial) {
            real(s.motorTorque)?.let {
                parts.add(it.joinToString(" · ") { v -> torqueText(v.toDouble() * torqueK()) } + " " + torqueUnitLabel())
            }
        }
        if (!tempOnDial) {
            real(s.motorTempC)?.let { parts.add("온도 " + it.joinToString(" · ") { v -> "$v°C" }) }
        }
        // Two motors at 3000 and 3200 rpm with nothing on a dial give "모터 3000 · 3200 rpm";
        // further values are appended with the same separator.
        return if (parts.isEmpty()) null else "모터 " + parts.joinToString(" · ")
    }

}
