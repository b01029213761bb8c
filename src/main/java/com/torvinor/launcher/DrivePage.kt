/*
 * Lays out the driving screen as a map zone and a media card, split 2:1 by layout weight across a
 * row in landscape or a column in portrait. Tapping the map zone calls onLaunchNav. While
 * attached, the page observes Nav: each progress update pushes route, progress, tilt and north-up
 * into the MapView and rewrites the guidance label overlaid on it.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 주행 화면.
 *
 *   · 크게: 실시간 내비게이션 지도.
 *   · 한 줄로: 다음 방향 + 도착까지 남은 거리·시간.
 *   · 작게: "지금 듣는 음악" 카드.
 */
class DrivePage(
    context: Context,
    media: MediaHub,
    /** true=가로(지도 좌 + 음악 카드 우), false=세로(지도 위 + 음악 카드 아래) */
    private val landscape: Boolean,
    private val onLaunchNav: () -> Unit,
) : LinearLayout(context) {

    private val mapView = NavPage.MapView(context)
    private var navLine: TextView? = null

    /** 지금 듣는 음악 카드. */
    private val mediaCard = MediaCard(context, media, DashConfig(context))

    init {
        orientation = if (landscape) HORIZONTAL else VERTICAL
        setPadding(dp(4), dp(6), dp(4), dp(6))

        // 지도 (크게 — 2/3)
        addView(mapZone(), zoneLp(2f).also {
            // Outer edges get 4 dp and the edge facing the card gets 6 dp; with the card's own 6
            // dp, the two zones sit 12 dp apart in either orientation.
            it.setMargins(dp(4), dp(4), if (landscape) dp(6) else dp(4), if (landscape) dp(4) else dp(6))
        })
        // 지금 듣는 음악 (작게)
        addView(mediaCard, zoneLp(1f).also {
            it.setMargins(if (landscape) dp(6) else dp(4), if (landscape) dp(4) else dp(6), dp(4), dp(4))
        })
    }

    /**
     * At density 2.0, dp(6) gives 12 px; fractional pixels are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * The weighted axis gets size 0 and the other axis -1 (match parent), so weights 2 and 1 split
     * the width in landscape and the height in portrait.
     */
    private fun zoneLp(weight: Float) = if (landscape)
        LinearLayout.LayoutParams(0, -1, weight) else LinearLayout.LayoutParams(-1, 0, weight)

    /** 지도 영역 — MapView 위에 다음 안내 한 줄만 얹음. */
    private fun mapZone(): FrameLayout {
        val frame = FrameLayout(context)
        frame.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Color.parseColor("#EA0C1120"))
            setStroke(dp(1), Color.parseColor("#22FFFFFF"))
        }
        // Clips the MapView to the 16 dp rounded outline of the background.
        frame.clipToOutline = true
        frame.isClickable = true; frame.isFocusable = true
        frame.setOnClickListener { onLaunchNav() }   // 지도를 누르면 내비를 연다
        frame.addView(mapView, FrameLayout.LayoutParams(-1, -1))
        navLine = TextView(context).apply {
            setTextColor(Style.ink); textSize = 15f; typeface = Style.medium
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#CC0C1120")) }
        }
        frame.addView(navLine, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            setMargins(dp(10), dp(10), dp(10), 0)
        })
        refreshNav()
        return frame
    }

    private fun refreshNav() {
        if (navLine == null) return
        // 마지막으로 알려진 차량 위치를 지도의 대체 위치로
        mapView.setFallback(VehicleData.lastLocation)
        val p = Nav.progress
        // With no progress the label shows a prompt; otherwise it shows the next instruction or a
        // fallback, the distance to it, then the remaining distance and time.
        navLine!!.text = if (p == null) "목적지를 정하세요 — 눌러서 내비 열기"
        else "${p.next?.text ?: "목적지 부근"} · ${Nav.km(p.nextM)}   |   남은 ${Nav.km(p.remainM)} · ${Nav.min(p.remainSec)}"
    }

    /**
     * Stored once so the same instance is passed to both observe and unobserve; tilt and north-up
     * are re-read from DashConfig on every update.
     */
    private val onProgress: (Nav.Progress?) -> Unit = { p ->
        mapView.setProgress(p)
        mapView.setRoute(p?.route)
        mapView.tiltDeg = DashConfig(context).navTiltDeg
        mapView.setNorthUp(DashConfig(context).navNorthUp)
        if (p != null) mapView.setFollow(true)
        mapView.invalidate()
        refreshNav()
    }
    /**
     * The immediate call fills the map and label without waiting for Nav's next update.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); Nav.observe(onProgress); onProgress(Nav.progress) }
    override fun onDetachedFromWindow() { Nav.unobserve(onProgress); super.onDetachedFromWindow() }
    fun reloadConfig() { refreshNav(); mapView.tiltDeg = DashConfig(context).navTiltDeg; mapView.invalidate() }
    fun update(now: MediaHub.Now) { mediaCard.update(now) }
}
