/*
 * Shows the video that Tv decodes on a full-screen SurfaceView, scaled to keep its aspect ratio
 * inside a black panel. The surface callback and onResume hand the holder to Tv.attachSurface and
 * then call fit, while onPause unregisters the listener and passes null, so the holder is only
 * attached while the screen is in front. Tv state callbacks drive the screen: PLAYING refits to
 * the video size, and STOPPED or ERROR close it. A single tap shows a hint for a moment, and a
 * double tap finishes.
 */
package com.torvinor.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * [Tv]의 디코드 결과를 풀스크린 [SurfaceView]에 붙여 보여주는 화면
 * [Tv.attachSurface]. 연결이 닫히거나 중지되면 자동으로 닫힌다.
 *
 * 레터박스: 화면 비율을 유지해 검은 바탕 위 가운데 배치.
 */
class TvFullActivity : Activity(), Tv.Listener {
    /**
     * Main-thread handler that runs the hint fade. onDestroy clears every pending post so hideHint
     * cannot run after the activity is gone.
     */
    private val clock = Handler(Looper.getMainLooper())
    private lateinit var video: SurfaceView
    private lateinit var hint: TextView
    private lateinit var stage: FrameLayout           // 레터박스 기준 패널
    /**
     * Posted 2500 ms after creation, and again 2000 ms after each single tap.
     */
    private val hideHint = Runnable { hint.animate().alpha(0f).setDuration(400).start() }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        video = SurfaceView(this)
        hint = TextView(this).apply {
            text = "두 번 눌러 되돌리기"
            setTextColor(Color.parseColor("#B3FFFFFF"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(10), dp(18), dp(10))
        }
        stage = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(hint, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                .apply { topMargin = dp(16) })
        }
        setContentView(stage)

        // 한 번 탭 = 힌트 / 두 번 탭 = 되돌리기(닫기)
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { flashHint(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean { finish(); return true }
        })
        // Returning true consumes every event, including ACTION_DOWN, so the detector keeps
        // getting the later events it needs to tell single taps from double taps.
        stage.setOnTouchListener { _, e -> detector.onTouchEvent(e); true }

        video.holder.addCallback(object : SurfaceHolder.Callback {
            // The surface can appear after onResume has run, so it is attached here as well.
            override fun surfaceCreated(h: SurfaceHolder) { Tv.attachSurface(h); fit() }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { fit() }
            override fun surfaceDestroyed(h: SurfaceHolder) { }
        })
        hideBars()
        clock.postDelayed(hideHint, 2500)
    }

    override fun onResume() {
        super.onResume()
        Tv.add(this)
        hideBars()
        // If the surface is still valid from before the pause, surfaceCreated will not fire again,
        // so it is attached again here.
        if (video.holder.surface != null && video.holder.surface.isValid) {
            Tv.attachSurface(video.holder); fit()
        }
    }

    override fun onPause() {
        Tv.remove(this)
        // Pass null so Tv no longer holds this holder while the screen is paused.
        Tv.attachSurface(null)
        super.onPause()
    }

    override fun onDestroy() { clock.removeCallbacksAndMessages(null); super.onDestroy() }

    @Suppress("DEPRECATION")
    private fun hideBars() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    private fun flashHint() {
        clock.removeCallbacks(hideHint); hint.animate().cancel(); hint.alpha = 1f
        clock.postDelayed(hideHint, 2000)
    }

    /** 레터박스: 원본 비율을 유지한 채 패널 안에 꽉 차게(잘리지 않게) 스케일. */
    private fun fit() {
        val vw = Tv.videoW; val vh = Tv.videoH
        // Skipped until the video size is known; PLAYING or surfaceChanged calls this again.
        if (vw <= 0 || vh <= 0) return
        val pw = stage.width; val ph = stage.height
        if (pw <= 0 || ph <= 0) return
        // Takes the smaller scale so both sides fit. For example, a 1280x720 video in a 1080x1920
        // panel gives min(0.84375, 2.667) = 0.84375, which makes a 1080x607 view centred between
        // black bars.
        val s = minOf(pw.toFloat() / vw, ph.toFloat() / vh)
        video.layoutParams = (video.layoutParams as FrameLayout.LayoutParams).apply {
            width = (vw * s).toInt(); height = (vh * s).toInt(); gravity = Gravity.CENTER
        }
        video.requestLayout()
    }

    override fun onTv(state: Int, ch: Tv.Channel?, message: String?) {
        when (state) {
            // Other states are ignored.
            Tv.PLAYING -> fit()
            Tv.STOPPED, Tv.ERROR -> finish()
        }
    }

    /**
     * The result is truncated, so dp(18) at density 2.0 gives 36 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // NEW_TASK lets a non-activity context start the screen; the method always returns true.
        fun open(ctx: Context): Boolean {
            ctx.startActivity(Intent(ctx, TvFullActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true
        }
    }
}
