/*
 * Shows a one-line hint: whether the default network uses Wi-Fi or Ethernet, or otherwise a
 * warning that playback goes over mobile data. Each state has its own text, colour and rounded
 * background. While the view is attached to a window, a default-network callback is registered,
 * and it is removed on detach. Every callback posts refresh(), so the view is only touched on its
 * own thread.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.Gravity
import android.widget.TextView

/** Wi-Fi 연결 상태 한 줄(연결됨 / 없음→LTE) + 실시간 갱신 */
class NetHint(ctx: Context) : TextView(ctx) {
    /**
     * If this is null, onWifi() returns false and the LTE warning shows.
     */
    private val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { post { refresh() } }
        override fun onLost(n: Network) { post { refresh() } }
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) { post { refresh() } }
    }

    init {
        textSize = 12.5f
        typeface = Style.regular
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(6), dp(12), dp(6))
        // Sets the first state so the view isn't blank before it is attached.
        refresh()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow()
        runCatching { cm?.registerDefaultNetworkCallback(cb) }
        refresh()
    }
    override fun onDetachedFromWindow() { runCatching { cm?.unregisterNetworkCallback(cb) }; super.onDetachedFromWindow() }

    private fun onWifi(): Boolean {
        val n = cm?.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(n) ?: return false
        // Ethernet counts as Wi-Fi. With no active network or capabilities, this returns false.
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun refresh() {
        if (onWifi()) {
            text = "Wi-Fi 연결됨"
            setTextColor(Style.faint)
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#14FFFFFF")) }
        } else {
            text = "Wi-Fi 없음 — LTE(데이터)로 재생됩니다"
            setTextColor(Color.parseColor("#FFC24B"))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#33FF9500"))
                setStroke(dp(1), Color.parseColor("#66FFB74D"))
            }
        }
    }

    /**
     * The result is truncated. For example, at density 2.0, dp(12) gives 24 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
