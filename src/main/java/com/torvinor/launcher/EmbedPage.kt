/*
 * Shows another app inside this page. Once the full-screen SurfaceView has a size, AppEmbed
 * receives the surface, its width and height, the screen density and the package from
 * DashConfig.embedPkg. The started flag lets only the first surfaceChanged start it, and stop and
 * relaunch release the embed and clear the flag. Status lines go both to the overlaid text and to
 * the log, and a finished touch on the surface is passed on as a tap.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 임베드 시험 화면.
 *
 *   [VirtualDisplay → SurfaceView] → [대상 앱을 그 디스플레이로 띄움] → 같은 창에 보여준다.
 *
 * 대상 패키지는 DashConfig.embedPkg.
 */
class EmbedPage(context: Context) : FrameLayout(context) {

    private val embed = AppEmbed(context)
    private val surface = SurfaceView(context)
    private val log = TextView(context)
    private fun getPkg() = DashConfig(context).embedPkg
    /**
     * Stays true from start until stop or relaunch, so later surface size changes don't recreate
     * the display.
     */
    private var started = false

    init {
        addView(surface, LayoutParams(-1, -1))

        log.apply {
            setTextColor(Style.ink); textSize = 12f; typeface = Style.regular
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#CC101418")) }
            text = "준비 중…"
        }
        addView(log, LayoutParams(-1, -2).apply { gravity = Gravity.TOP; setMargins(dp(10), dp(10), dp(10), 0) })

        // 다시 띄우기 / 멈추기
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(btn("다시 띄우기") { relaunch() })
            addView(btn("멈추기") { stop() })
        }, LayoutParams(-2, -2).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14) })

        embed.onResult = { ok, detail ->
            // 성공해도 그 앱이 이 디스플레이를 거부했을 수 있다 — 화면이 SurfaceView 에 실제로 그려졌는지가 마지막 확인.
            say(if (ok) "띄웠다 — 화면이 안 나오면 그 앱이 이 디스플레이를 거부한 것이다\n$detail"
                else "실패: $detail")
        }
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {}
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { start(w, hh) }
            // Destroying the surface releases the embed, so a recreated surface starts it again
            // through surfaceChanged.
            override fun surfaceDestroyed(h: SurfaceHolder) { stop() }
        })
        // 터치를 떼면 그 좌표를 임베드된 앱에 탭으로 넣는다.
        surface.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP && embed.displayId >= 0) {
                // Surface pixels map one-to-one onto the display, which was built at the surface's
                // size: a tap at (300, 200) on a 1280x720 surface lands at (300, 200).
                val x = e.x.toInt(); val y = e.y.toInt()
                say("두드림 ($x, $y) — 셸로 넣는 중(느립니다)")
                embed.tap(x, y)
            }
            // Consuming every event, including ACTION_DOWN, is what lets the ACTION_UP of the same
            // gesture reach this listener.
            true
        }
    }

    private fun start(w: Int, h: Int) {
        if (started) return
        started = true
        val dpi = resources.displayMetrics.densityDpi
        say("VirtualDisplay 만드는 중… ${w}x$h  대상=${getPkg()}")
        if (!embed.start(surface.holder.surface, w, h, dpi, getPkg()))
            say("VirtualDisplay 를 못 만들었다")
        else say("VD id=${embed.displayId} ${w}x$h · 대상=${getPkg()}\n셸로 띄우는 중…")
    }

    private fun relaunch() {
        started = false
        embed.release()
        // The flag is cleared first so start is not skipped; start then runs 600 ms later with the
        // surface's size at that moment.
        postDelayed({ start(surface.width, surface.height) }, 600)
    }

    private fun stop() { embed.release(); started = false; say("멈췄다") }

    private fun say(s: String) {
        // Because the text change is queued onto the UI thread, say can be called from any thread;
        // newlines are flattened so each log entry stays on one line.
        post { log.text = "임베드 시험 — 무선 ADB 가 켜져 있어야 합니다\n$s" }
        Log.w("BeetleLauncher", "embed: ${s.replace('\n', ' ')}")
    }

    private fun btn(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text; textSize = 14f; typeface = Style.medium; setTextColor(Style.ink)
        gravity = Gravity.CENTER
        setPadding(dp(20), dp(10), dp(20), dp(10))
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat(); setColor(Style.glass); setStroke(dp(1), Style.glassEdge)
        }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(6), 0, dp(6), 0) }
        isClickable = true
        setOnClickListener { onClick() }
    }

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
