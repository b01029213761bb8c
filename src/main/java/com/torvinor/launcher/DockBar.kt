/*
 * Builds the launcher's bottom dock as a vertical LinearLayout. Landscape gets one horizontally
 * scrolling row; portrait gets two rows split by a 1dp line. The rows hold climate, car, optional
 * app, navigation, media and stock-screen groups. Button handlers do not change vehicle state
 * themselves: they read the last Snapshot, work out the next value and pass it to Host, usually
 * with a short hud message. Host pushes state back through update, setNow, setApps, setNav and
 * setClusterOn, which repaint the views created during init. Temperature taps show at once and
 * stay pending until the vehicle echoes them or five seconds pass.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 하단 독 — 가로: 한 줄(공조 + 차량 + [앱] + 미디어 + 순정), 세로: 두 줄(공조 + 차량 / [앱] + 미디어 + 순정).
 *  각 줄은 가로 스크롤.
 */
class DockBar(context: Context, private val landscape: Boolean) : LinearLayout(context) {
    /**
     * Callbacks the dock fires on user input; every call goes through the nullable host, so with
     * no host attached taps do nothing except the local temperature display in setTemp.
     */
    interface Host {
        fun acTemp(zone: Int, t: Int); fun acCompressor(on: Boolean); fun acAuto(on: Boolean)
        fun acPower(on: Boolean); fun acDual(on: Boolean); fun acCycle(inner: Boolean)   // inner=내기순환(true) / 외기유입(false)
        fun acWind(l: Int)                                                       // 풍량 0~7
        fun seatHeat(area: Int, level: Int); fun seatVent(area: Int, level: Int) // 열선·통풍 단계(0~2)
        fun defrost(area: Int, on: Boolean)         // 성에제거 1=앞 2=뒤
        fun steerHeat(on: Boolean)                  // 핸들열선
        fun windows(open: Boolean); fun mirror(fold: Boolean); fun doorLock(lock: Boolean)
        fun ambient(on: Boolean); fun rainClose(on: Boolean); fun autoWiper(on: Boolean)
        fun mediaPrev(); fun mediaPlayPause(); fun mediaNext(); fun mediaOpen()
        fun openNav(); fun toggleRotation(); fun toggleCluster()
        fun openStockHome(); fun openCarSettings(); fun openSettings()
        fun launch(e: AppEntry)
        /**
         * Receives short feedback text: each long press on a glyph or pill sends its description
         * here, and most toggles send a state message after acting.
         */
        fun hud(text: String)
    }

    /** 7칸 막대(풍량) — level 칸까지 악센트로 채움. */
    class LevelBars(context: Context) : View(context) {
        /**
         * Setting level or enabledLook redraws at once; onDraw fills bars with index below level,
         * so level 3 fills bars 0, 1 and 2 and level 0 fills none.
         */
        var level = 0; set(v) { field = v; invalidate() }
        var enabledLook = true; set(v) { field = v; invalidate() }
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val r = RectF()
        override fun onDraw(c: Canvas) {
            // Gap is 4% of width shared by six gaps, e.g. width 100 gives g = 4 and each bar (100
            // − 24) / 7 ≈ 10.86 wide.
            val n = 7; val w = width.toFloat(); val h = height.toFloat(); val g = w * 0.04f; val bw = (w - g * (n - 1)) / n
            for (i in 0 until n) {
                // 높이 증가(낮음→높음)
                val bh = h * (0.35f + 0.65f * ((i + 1).toFloat() / n))
                val x = i * (bw + g)
                // When enabledLook is false every bar is drawn in the track colour whatever the
                // level, so the fan row looks idle while climate power is off.
                p.color = if (i < level && enabledLook) Style.accent else Style.track
                r.set(x, h - bh, x + bw, h); c.drawRoundRect(r, bw * 0.3f, bw * 0.3f, p)
            }
        }
    }

    /**
     * Set by the owner after construction; null until then, and every handler uses safe calls so
     * early taps are dropped.
     */
    var host: Host? = null
    /**
     * dockScale 0 maps to 1.0, 2 to 1.45 and any other value to 1.22; dp() and all text sizes
     * multiply by this factor.
     */
    private val scale = DashConfig(context).dockScale.let { if (it == 0) 1f else if (it == 2) 1.45f else 1.22f }
    private val labels = DashConfig(context).dockLabels
    /**
     * When false, apps() is never called, so appsRow stays null and setApps returns without
     * effect.
     */
    private val withApps = DashConfig(context).dockApps
    /**
     * tempP stays null in portrait, where the passenger zone is not built.
     */
    private lateinit var tempD: TextView; private var tempP: TextView? = null
    private lateinit var fanLevel: LevelBars
    private lateinit var autoPill: TextView; private lateinit var acPill: TextView; private lateinit var dualPill: TextView; private lateinit var cyclePill: TextView
    private lateinit var powerG: Glyph; private lateinit var heatG: Glyph; private lateinit var ventG: Glyph; private lateinit var dfF: Glyph; private lateinit var dfR: Glyph; private lateinit var wheelG: Glyph
    private lateinit var winG: Glyph; private lateinit var mirG: Glyph; private lateinit var lockG: Glyph
    private lateinit var ambG: Glyph; private lateinit var rainG: Glyph; private lateinit var wipG: Glyph
    private lateinit var prevG: Glyph; private lateinit var playG: Glyph; private lateinit var nextG: Glyph; private lateinit var title: TextView
    private lateinit var homeG: Glyph; private lateinit var carG: Glyph; private lateinit var gearG: Glyph; private var gaugeG: Glyph? = null
    private var navIcon: ImageView? = null; private var appsRow: LinearLayout? = null
    /**
     * Pending target temperatures per zone, shown instead of the vehicle's value; pendAt is one
     * shared timestamp, so a passenger tap also restarts the driver's five-second window.
     */
    private var pendD: Int? = null; private var pendP: Int? = null; private var pendAt = 0L   // 사용자 설정 후 차량이 그 값 반환할 때까지 표시 우선
    /**
     * Holds the passenger down button, temperature text and up button in landscape; empty in
     * portrait, so the dimming loop in update does nothing there.
     */
    private var passenger: List<View> = emptyList()   // DUAL 꺼지면 흐리게 표시할 조수석 컨트롤
    /**
     * Starts as a default Snapshot so click handlers can read it before the first update; each
     * handler computes its toggle from this, not from the view's look.
     */
    private var snap: VehicleData.Snapshot = VehicleData.Snapshot()

    init {
        orientation = VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(22).toFloat(); setColor(Style.glass); setStroke(dp(1), Style.glassEdge) }
        setPadding(dp(10), dp(6), dp(10), dp(6))

        // Landscape builds climate with the passenger zone; portrait builds it without, so tempP
        // and passenger are only set in landscape.
        if (landscape) {
            // 한 줄: 공조 + 차량 + [앱] + 미디어 + 순정
            val all = row()
            // Edges weigh 0.5 and flex spacers 1, so leftover width splits between them once
            // fillViewport stretches the row.
            all.addView(edge()); all.addView(climate(true)); all.addView(flex()); all.addView(car()); all.addView(flex())
            if (withApps) { all.addView(apps()); all.addView(flex()) }
            all.addView(nav()); all.addView(flex())
            all.addView(media()); all.addView(flex()); all.addView(stock()); all.addView(edge())
            addView(scroller(all))
        } else {
            // 두 줄: 위 [공조 + 차량] / 아래 [[앱] | 미디어 | 순정]
            val top = row()
            top.addView(edge()); top.addView(climate(false)); top.addView(flex())
            top.addView(car()); top.addView(edge())
            addView(scroller(top))
            // 세로에서만 두 줄 사이 구분선(glassEdge)
            addView(View(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply { setMargins(0, dp(4), 0, dp(4)) }
                setBackgroundColor(Style.glassEdge)
            })
            val bottom = row()
            bottom.addView(edge())
            if (withApps) { bottom.addView(apps()); bottom.addView(flex()) }
            bottom.addView(nav()); bottom.addView(flex())
            bottom.addView(media()); bottom.addView(flex()); bottom.addView(stock()); bottom.addView(edge())
            addView(scroller(bottom))
        }
    }

    /** 가로 스크롤 래퍼 — 내용이 넘쳐도 잘리지 않고 누를 수 있게. */
    private fun scroller(content: View): View {
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER; isFillViewport = true
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
    }

    /** 그룹 사이 가변 간격 — 가운데에 가는 glassEdge 세로선(1dp × 34dp). */
    private fun flex(): View = FrameLayout(context).apply {
        // Zero width with weight 1 takes a share of spare space, while the 14dp minimum keeps
        // groups apart when the row overflows and scrolls.
        layoutParams = LinearLayout.LayoutParams(0, dp(34), 1f)
        minimumWidth = dp(14)
        addView(View(context).apply { setBackgroundColor(Style.glassEdge) },
            FrameLayout.LayoutParams(dp(1), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /** 독 좌우 가장자리 여백 — 가중 0.5, 최소 4dp. */
    private fun edge(): View = View(context).apply {
        // Half the weight of a flex spacer, so each end margin gets half a gap's share of spare
        // width; the 1px height only keeps the view non-empty.
        layoutParams = LinearLayout.LayoutParams(0, 1, 0.5f); minimumWidth = dp(4)
    }

    private fun row() = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun divider() = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(1), dp(34)).apply { setMargins(dp(6), 0, dp(6), 0) }
        setBackgroundColor(Style.glassEdge)
    }
    /**
     * Long press sends desc to hud and returns true, consuming the gesture so the click action
     * does not also run.
     */
    private fun glyphBtn(kind: String, size: Int = 40, desc: String, onClick: () -> Unit): Glyph = Glyph(context, kind).apply {
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        contentDescription = desc; isClickable = true; isFocusable = true
        background = ripple(); setOnClickListener { onClick() }
        setOnLongClickListener { host?.hud(desc); true }
    }
    /**
     * With labels off the view is returned unwrapped, so callers must add whatever labeled
     * returns, not v itself.
     */
    private fun labeled(v: View, text: String): View {
        if (!labels) return v
        return LinearLayout(context).apply {
            orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // Only fills in wrap-content params when the view has none; glyph buttons keep their
            // fixed dp size.
            if (v.layoutParams == null) v.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            addView(v)
            addView(TextView(context).apply {
                this.text = text; textSize = 9f * scale; typeface = Style.regular; setTextColor(Style.faint)
                maxLines = 1; gravity = Gravity.CENTER; setPadding(0, 0, 0, 0)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = -dp(3) })
        }
    }
    private fun ripple(): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT) }
    private fun pill(text: String, desc: String, onClick: () -> Unit): TextView = TextView(context).apply {
        this.text = text; textSize = 12f * scale; typeface = Style.medium; setTextColor(Style.muted)
        gravity = Gravity.CENTER; letterSpacing = 0.04f; setPadding(dp(8), dp(7), dp(8), dp(7))
        contentDescription = desc
        background = GradientDrawable().apply { cornerRadius = dp(9).toFloat(); setColor(Style.track) }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(3), 0, dp(3), 0) }
        isClickable = true; setOnClickListener { onClick() }
        setOnLongClickListener { host?.hud(desc); true }
    }
    /**
     * The cast relies on the rounded GradientDrawable that pill() installs; null is treated like
     * false and shown as off.
     */
    private fun setPill(v: TextView, on: Boolean?) {
        (v.background as GradientDrawable).setColor(if (on == true) Style.accent else Style.track)
        v.setTextColor(if (on == true) Style.scrim else Style.muted)
    }

    /** 공조 온도 표시 텍스트. */
    private fun tempView() = TextView(context).apply {
        text = "—"; textSize = 22f * scale; typeface = Style.light; setTextColor(Style.ink)
        gravity = Gravity.CENTER; minWidth = dp(54)
    }

    /**
     * Temperature buttons read pendD first, then the snapshot, and do nothing while both are null;
     * e.g. pending 24 plus up sends 25 even if the car still reports 23.
     */
    private fun climate(passengerZoneToo: Boolean): View {
        val r = row()
        r.addView(glyphBtn("down", 36, "운전석 온도 내림") { val t = pendD ?: snap.acTempC ?: return@glyphBtn; setTemp(1, t - 1) })
        tempD = tempView(); r.addView(labeled(tempD, "운전석"))
        r.addView(glyphBtn("up", 36, "운전석 온도 올림") { val t = pendD ?: snap.acTempC ?: return@glyphBtn; setTemp(1, t + 1) })
        r.addView(gap(6))
        // Works from the last snapshot's level, not a pending one, so two taps before the next
        // update both send the same value; 0 minus one stays 0 via coerceIn.
        r.addView(glyphBtn("left", 34, "풍량 내림") {
            val lv = ((snap.acWind ?: 0) - 1).coerceIn(0, 7); host?.acWind(lv); host?.hud("풍량 $lv")
        })
        // 팬 글리프 + 7단 막대(풍량)
        r.addView(Glyph(context, "fan", Style.muted).apply {
            layoutParams = LinearLayout.LayoutParams(dp(30), dp(30))
        })
        r.addView(LevelBars(context).also { fanLevel = it }.apply { layoutParams = LinearLayout.LayoutParams(dp(58), dp(26)) })
        // Clamped to 7, so a tap at level 7 resends 7.
        r.addView(glyphBtn("right", 34, "풍량 올림") {
            val lv = ((snap.acWind ?: 0) + 1).coerceIn(0, 7); host?.acWind(lv); host?.hud("풍량 $lv")
        })
        r.addView(gap(8))
        // Each pill toggles from the snapshot: null or false turns it on, only true turns it off.
        autoPill = pill("AUTO", "자동") { val n = snap.acAuto != true; host?.acAuto(n); host?.hud("AUTO " + if (n) "켜기" else "끄기") }; r.addView(autoPill)
        acPill = pill("A/C", "에어컨") { val n = snap.acCompressor != true; host?.acCompressor(n); host?.hud("A/C " + if (n) "켜기" else "끄기") }; r.addView(acPill)
        dualPill = pill("DUAL", "듀얼") { val n = snap.acDual != true; host?.acDual(n); host?.hud("DUAL " + if (n) "켜기" else "끄기") }; r.addView(dualPill)
        cyclePill = pill("내기", "내/외기 순환") { val n = snap.acInner != true; host?.acCycle(n); host?.hud(if (n) "내기 순환" else "외기 유입") }; r.addView(cyclePill)
        // 공조 전원 토글(glyph)
        powerG = glyphBtn("power", 36, "공조 전원") { val n = snap.acOn != true; host?.acPower(n); host?.hud("공조 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(powerG, "공조"))
        // 좌석 — 운전석 1버튼, 0→1→2→0 순환.
        r.addView(gap(6))
        // Reads index 0 of the seat level list but sends area 1; levels cycle 0→1→2→0, e.g. level
        // 2 plus one mod 3 gives 0, shown as off.
        heatG = glyphBtn("seatheat", 34, "운전석 열선 시트") { val h = ((snap.seatHeat?.get(0) ?: 0) + 1) % 3; host?.seatHeat(1, h); host?.hud("열선 시트 " + if (h == 0) "끄기" else "${h}단") }
        r.addView(labeled(heatG, "열선"))
        ventG = glyphBtn("seatvent", 34, "운전석 통풍 시트") { val v = ((snap.seatVent?.get(0) ?: 0) + 1) % 3; host?.seatVent(1, v); host?.hud("통풍 시트 " + if (v == 0) "끄기" else "${v}단") }
        r.addView(labeled(ventG, "통풍"))
        dfF = glyphBtn("defrostf", 34, "앞유리 성에 제거") { val n = snap.defrostFront != true; host?.defrost(1, n); host?.hud("앞유리 성에 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(dfF, "앞성에"))
        dfR = glyphBtn("defrostr", 34, "뒷유리 성에 제거") { val n = snap.defrostRear != true; host?.defrost(2, n); host?.hud("뒷유리 성에 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(dfR, "뒷성에"))
        wheelG = glyphBtn("wheel", 34, "핸들 열선") { val n = snap.steerHeat != true; host?.steerHeat(n); host?.hud("핸들 열선 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(wheelG, "핸들열선"))
        if (passengerZoneToo) {
            r.addView(gap(4))
            // 조수석 — 운전석 블록과 같은 구성, DUAL 꺼지면 무시
            val dnP = glyphBtn("down", 36, "조수석 온도 내림") { if (snap.acDual == false) return@glyphBtn; val t = pendP ?: snap.acTemp2C ?: return@glyphBtn; setTemp(2, t - 1) }
            tempP = tempView()
            val upP = glyphBtn("up", 36, "조수석 온도 올림") { if (snap.acDual == false) return@glyphBtn; val t = pendP ?: snap.acTemp2C ?: return@glyphBtn; setTemp(2, t + 1) }
            r.addView(dnP); r.addView(labeled(tempP!!, "조수석")); r.addView(upP)
            // Kept for update, which dims these three views when DUAL is off.
            passenger = listOf(dnP, tempP!!, upP)   // DUAL 꺼지면 조수석 컨트롤 어둡게(시각)
        }
        return r
    }

    /** 차량 묶음: 창문·미러·잠금 + 엠비언트·비창문·와이퍼. */
    private fun car(): View {
        val r = row()
        // A tap always closes; the long-press listener below replaces glyphBtn's hud-only one and
        // opens all windows instead.
        winG = glyphBtn("window", 34, "창문 일괄 닫기 (길게: 열기)") { host?.windows(false); host?.hud("창문 모두 닫기") }
        winG.setOnLongClickListener { host?.windows(true); host?.hud("창문 모두 열기"); true }; r.addView(labeled(winG, "창문"))
        mirG = glyphBtn("mirror", 34, "사이드미러 접기/펴기") { val n = snap.mirrorFolded != true; host?.mirror(n); host?.hud(if (n) "미러 접기" else "미러 펴기") }; r.addView(labeled(mirG, "미러"))
        // 잠금: 잠김=lock / 해제=unlock 글리프, 악센트=잠김.
        lockG = glyphBtn("lock", 34, "도어 잠금/해제") { val n = snap.locked != true; host?.doorLock(n); host?.hud(if (n) "도어 잠금" else "도어 잠금 해제") }; r.addView(labeled(lockG, "잠금"))
        ambG = glyphBtn("ambient", 34, "엠비언트") { val n = snap.ambientOn != true; host?.ambient(n); host?.hud("엠비언트 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(ambG, "엠비언트"))
        rainG = glyphBtn("rain", 34, "비 올 때 창문 닫기") { val n = snap.rainClose != true; host?.rainClose(n); host?.hud("비 올 때 창문 닫기 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(rainG, "비창문"))
        wipG = glyphBtn("wiper", 34, "자동 와이퍼") { val n = snap.autoWiper != true; host?.autoWiper(n); host?.hud("자동 와이퍼 " + if (n) "켜기" else "끄기") }
        r.addView(labeled(wipG, "와이퍼"))
        return r
    }

    /** 앱 아이콘 행 — setApps 로 채움. */
    private fun apps(): View {
        val r = row()
        r.gravity = Gravity.CENTER
        // Saved so setApps can refill this row later; the row starts empty.
        appsRow = r; return r
    }

    /** 미디어 — 이전·재생/일시정지·다음 글리프 버튼 + 타이틀(탭=mediaOpen). */
    private fun media(): View {
        val r = row()
        prevG = glyphBtn("prev", 36, "이전 곡") { host?.mediaPrev() }; r.addView(prevG)
        playG = glyphBtn("play", 42, "재생/일시정지") { host?.mediaPlayPause() }; r.addView(playG)
        nextG = glyphBtn("next", 36, "다음 곡") { host?.mediaNext() }; r.addView(nextG)
        // 마키 타이틀
        title = TextView(context).apply {
            text = "미디어"; textSize = 13f * scale; typeface = Style.regular; setTextColor(Style.muted)
            // Marquee scrolling needs the view selected; a repeat limit of -1 scrolls forever.
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MARQUEE; isSelected = true
            marqueeRepeatLimit = -1; maxWidth = dp(if (landscape) 120 else 110); setPadding(dp(4), 0, dp(2), 0)
            isClickable = true; setOnClickListener { host?.mediaOpen() }
        }
        r.addView(title)
        return r
    }

    /** 내비게이션 — 내비앱 아이콘, 탭=openNav. */
    private fun nav(): View {
        val r = row()
        // Starts with no image until setNav supplies the navigation app's icon.
        navIcon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            contentDescription = "내비게이션"; isClickable = true; isFocusable = true
            setOnClickListener { host?.openNav() }
        }
        r.addView(labeled(navIcon!!, "내비"))
        return r
    }

    /** 순정 진입 — 회전·계기판 토글·순정홈·차량설정·런처설정. */
    private fun stock(): View {
        val r = row()
        r.addView(labeled(glyphBtn("rotate", 40, "화면 회전") { host?.toggleRotation() }, "회전"))
        // Kept nullable and repainted by setClusterOn to show the cluster toggle state.
        gaugeG = glyphBtn("gauge", 40, "계기판 ⇄ 순정 계기판") { host?.toggleCluster() }
        r.addView(labeled(gaugeG!!, "계기판"))
        homeG = glyphBtn("home", 40, "순정 홈") { host?.openStockHome() }; r.addView(labeled(homeG, "순정홈"))
        carG = glyphBtn("car", 40, "차량 설정") { host?.openCarSettings() }; r.addView(labeled(carG, "차량설정"))
        gearG = glyphBtn("gear", 40, "런처 설정") { host?.openSettings() }; r.addView(labeled(gearG, "런처설정"))
        return r
    }

    /**
     * Fixed horizontal spacer; its width goes through dp(), so it grows with the dock scale too.
     */
    private fun gap(w: Int) = View(context).apply { layoutParams = LinearLayout.LayoutParams(dp(w), 1) }

    // ── 표출 ──
    fun setApps(list: List<AppEntry>) {
        val row = appsRow ?: return
        row.removeAllViews()
        for (e in list) {
            row.addView(ImageView(context).apply {
                setImageDrawable(e.icon); contentDescription = e.label
                layoutParams = LinearLayout.LayoutParams(dp(42), dp(42)).apply { setMargins(dp(5), 0, dp(5), 0) }
                isClickable = true; isFocusable = true
                setOnClickListener { host?.launch(e) }
                setOnLongClickListener { host?.hud(e.label); true }
            }.let { labeled(it, e.label.take(5)) })
        }
    }
    /**
     * A null entry clears the icon.
     */
    fun setNav(e: AppEntry?) { navIcon?.setImageDrawable(e?.icon) }
    // Glyph 는 setActive 후 invalidate 로 다시 그림.
    fun setClusterOn(on: Boolean) { gaugeG?.setActive(on); gaugeG?.invalidate() }

    /** 사용자가 직접 누른 온도를 즉시 반영(차량 반환 대기). */
    private fun setTemp(zone: Int, t: Int) {
        // Clamps to 17–33, e.g. up from 33 sends 33 again; the value shows at once and stays
        // pending until update confirms it or five seconds pass.
        val v = t.coerceIn(17, 33); pendAt = System.currentTimeMillis()
        if (zone == 1) { pendD = v; tempD.text = "${v}°" } else { pendP = v; tempP?.text = "${v}°" }
        host?.acTemp(zone, v)
    }

    /**
     * Must run on the UI thread after init, since it writes views that init created; it also
     * replaces snap, which all later taps read.
     */
    fun update(s: VehicleData.Snapshot) {
        snap = s; val now = System.currentTimeMillis()
        // 사용자 설정값은 차량이 그 값을 돌려주거나 5초 지나면 풀고 실측 표시
        if (pendD != null && (s.acTempC == pendD || now - pendAt > 5000)) pendD = null
        if (pendP != null && (s.acTemp2C == pendP || now - pendAt > 5000)) pendP = null
        val d = pendD ?: s.acTempC; tempD.text = if (d != null) "${d}°" else "—"
        tempP?.let {
            val p = pendP ?: s.acTemp2C; it.text = if (p != null) "${p}°" else "—"
            // Only an explicit false dims; null power leaves full opacity.
            it.alpha = if (s.acOn == false) 0.45f else 1f
        }
        tempD.alpha = if (s.acOn == false) 0.45f else 1f
        fanLevel.level = s.acWind ?: 0
        fanLevel.enabledLook = s.acOn != false   // 공조 OFF면 가동 아님

        setPill(autoPill, s.acAuto); setPill(acPill, s.acCompressor); setPill(dualPill, s.acDual); setPill(cyclePill, s.acInner)
        cyclePill.text = if (s.acInner == true) "내기" else "외기"
        powerG.setActive(s.acOn == true)
        // 좌석/성에/핸들/차량기능 Glyph — badge = 좌석 단계(0이면 null)
        val heatLvl = s.seatHeat?.get(0) ?: 0; val ventLvl = s.seatVent?.get(0) ?: 0
        heatG.setActive(heatLvl > 0); heatG.setBadge(if (heatLvl > 0) "$heatLvl" else null)
        ventG.setActive(ventLvl > 0); ventG.setBadge(if (ventLvl > 0) "$ventLvl" else null)
        dfF.setActive(s.defrostFront == true); dfR.setActive(s.defrostRear == true); wheelG.setActive(s.steerHeat == true)
        winG.setActive(s.windowsOpen == true); mirG.setActive(s.mirrorFolded == true)
        // A null lock state shows the lock glyph but not active; only an explicit false switches
        // to the unlock glyph.
        lockG.setKind(if (s.locked == false) "unlock" else "lock"); lockG.setActive(s.locked == true); lockG.invalidate()   // 잠금/해제 글리프
        ambG.setActive(s.ambientOn == true); rainG.setActive(s.rainClose == true); wipG.setActive(s.autoWiper == true)
        // DUAL 꺼짐 → 조수석 컨트롤 흐리게 (공조 OFF 의 조수석 온도는 위의 흐림을 지킨다)
        val pDim = s.acDual == false; passenger.forEach { it.alpha = if (pDim) 0.35f else if (it === tempP && s.acOn == false) 0.45f else 1f }
    }

    fun setNow(n: MediaHub.Now) {
        playG.setKind(if (n.playing) "pause" else "play"); playG.invalidate()
        // Artist is appended only when present, e.g. title "A" with artist "B" shows "A · B"; no
        // title restores the default text in muted colour.
        title.text = if (n.title != null) n.title + (n.artist?.let { " · $it" } ?: "") else "미디어"
        title.setTextColor(if (n.title != null) Style.ink else Style.muted)
    }

    // 진단: 각 버튼 중심의 화면 좌표 로그
    private fun logRect(v: View?, t: String) {
        if (v == null) return
        // Logs the centre in screen pixels; before layout the view's size is 0, so the centre is
        // its top-left corner.
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        android.util.Log.d("BeetleDock", "$t ${loc[0] + v.width / 2},${loc[1] + v.height / 2}")
    }
    fun logRects() {
        // 진단 전용 — 실패(예: 아직 만들지 않은 뷰)는 경고 로그만 남기고 삼킴.
        try {
            // Reading a lateinit view that was never assigned throws, and the catch below turns
            // that into one warning, so later entries in the list are not logged.
            logRect(tempD, "tempD"); logRect(fanLevel, "fan"); logRect(autoPill, "auto"); logRect(acPill, "ac")
            logRect(dualPill, "dual"); logRect(cyclePill, "cycle"); logRect(powerG, "power")
            logRect(prevG, "prev"); logRect(playG, "play"); logRect(nextG, "next")
            logRect(homeG, "home"); logRect(carG, "car"); logRect(gearG, "gear"); logRect(navIcon, "nav")
            logRect(tempP, "tempP"); logRect(heatG, "heat"); logRect(ventG, "vent"); logRect(dfF, "dff"); logRect(dfR, "dfr"); logRect(wheelG, "wheel")
            logRect(winG, "win"); logRect(mirG, "mir"); logRect(lockG, "lock")
            logRect(ambG, "amb"); logRect(rainG, "rain"); logRect(wipG, "wip")
        } catch (t: Throwable) { android.util.Log.w("BeetleDock", "logRects 생략: $t") }
    }
    /**
     * Scale is applied before the density conversion and the result is truncated; e.g. dp(10) at
     * scale 1.22 and density 2 gives 24 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v * scale, resources.displayMetrics).toInt()
}
