package com.torvinor.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.media.audiofx.Visualizer
import android.util.Log
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 라디오 시각화 막대.
 *
 * 재생 중이면 Visualizer로 실제 출력의 FFT를 받아 주파수 대역을 로그 스케일로 막대에 배분하고,
 * 꼭지가 천천히 내려오는 바 차트로 그린다.
 *
 * 오디오 세션을 못 붙이면 조용히 잔물결 모드: 막대가 파형처럼 넘실대며 "켜져 있다"는 표시만 한다.
 */
class RadioViz(ctx: Context) : View(ctx) {

    /**
     * One Visualizer is shared by every view. Only one session is open at a time, and attaching
     * with a different session closes the current one for every subscriber.
     */
    private object Tap {
        private var viz: Visualizer? = null
        private var session = 0
        /** 분석기를 공유하는 뷰들 — 여러 뷰가 같은 세션에 붙어도 분석기는 하나다. */
        private val views = CopyOnWriteArrayList<RadioViz>()

        @Synchronized
        fun attach(v: RadioViz, sessionId: Int) {
            if (v !in views) views += v
            // The analyzer is already on this session, so the new view just joins it. Reopening
            // would briefly cut off the other views.
            if (viz != null && session == sessionId) { v.live = true; return }
            open(sessionId)
        }

        /** 구독을 풀고, 남은 뷰가 없으면 분석기를 닫는다. */
        @Synchronized
        fun detach(v: RadioViz) {
            v.live = false
            views -= v
            if (views.isEmpty()) close()
        }

        private fun open(sessionId: Int) {
            // Releasing first means two Visualizer instances never coexist. A failed open leaves
            // Tap closed.
            close()
            try {
                val v = Visualizer(sessionId)
                val range = Visualizer.getCaptureSizeRange()
                // Takes the largest supported size, capped at 1024. For example, a range of [128,
                // 1024] gives 1024 bytes per FFT, which is 512 bins in consume.
                v.captureSize = range[1].coerceAtMost(1024)
                v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onFftDataCapture(x: Visualizer, fft: ByteArray?, rate: Int) {
                        // The CopyOnWriteArrayList iterates a snapshot, so attach/detach during a
                        // callback cannot disturb this loop.
                        if (fft != null) for (c in views) c.consume(fft)
                    }
                    override fun onWaveFormDataCapture(x: Visualizer, w: ByteArray?, r: Int) {}
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                v.enabled = true
                viz = v
                session = sessionId
                // Success also revives views that had fallen back to ripple.
                for (c in views) c.live = true
                Log.w("BeetleRadio", "시각화 붙음 session=$sessionId (보는 화면 ${views.size}개)")
            } catch (e: Throwable) {
                // 붙이지 못하면 모든 구독자가 잔물결로 물러난다
                for (c in views) c.live = false
                Log.w("BeetleRadio", "시각화 못 붙음 — 잔물결로 간다: $e")
            }
        }

        private fun close() {
            // Fields are cleared before release, so an exception from release still leaves Tap
            // reopenable.
            val v = viz; viz = null; session = 0
            if (v != null) try { v.enabled = false; v.release() } catch (_: Throwable) {}
        }
    }

    internal var live = false
    private var playing = false
    private var session = 0
    private var phase = 0f
    private val TAG = "BeetleRadio"
    private val BARS = 28
    private val level = FloatArray(BARS)       // 화면에 그려지는(보간된) 높이
    private val peak = FloatArray(BARS)        // 천장 꼭지 높이 (0~1)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var tint: Int = Style.accent
    fun setTint(c: Int) { tint = c; invalidate() }

    /** 재생 상태가 바뀔 때 호출 — 재생 중이고 세션이 있을 때만 분석기에 붙고, 아니면 놓아준다. */
    fun bind(sessionId: Int, isPlaying: Boolean) {
        playing = isPlaying
        session = sessionId
        if (isPlaying && sessionId != 0) Tap.attach(this, session) else Tap.detach(this)
        invalidate()
    }

    /** FFT 8bit 데이터 → 대역 에너지 → 0~1 정규화(dB 하한 ~ 상한), 막대별로. */
    internal fun consume(fft: ByteArray) {
        val half = fft.size / 2            // 복소수라 바이트 2개가 한 bin
        for (i in 0 until BARS) {
            // 로그 스케일로 저음 막대를 촘촘히
            val lo = binOf(i, half); val hi = binOf(i + 1, half).coerceAtLeast(lo + 1).coerceAtMost(half)
            var mag = 0f
            for (k in lo until hi) {
                val re = fft[2 * k]; val im = fft[2 * k + 1]
                // Byte×Byte is Int here, so the square does not wrap. Peak magnitude is about 181,
                // which can push norm above 1 before the coerce.
                val m = Math.sqrt((re * re + im * im).toDouble()).toFloat()
                if (m > mag) mag = m
            }
            // dB 정규화: 128(=0dB 천장)을 1.0으로, -62dB 아래는 0으로.
            val norm = (Math.log10((mag / 128f).coerceAtLeast(0.0008f).toDouble()).toFloat() * 20f + 62f) / 62f
            val target = norm.coerceIn(0f, 1f)
            // 어택 즉각 + 릴리스 느림
            level[i] = if (target > level[i]) target else level[i] * 0.76f + target * 0.24f
            // 꼭지는 보간된 높이를 따라가고, 내려올 때는 천천히
            peak[i] = if (level[i] > peak[i]) level[i] else (peak[i] - 0.012f).coerceAtLeast(level[i])
        }
        postInvalidateOnAnimation()
    }

    private fun binOf(i: Int, n: Int): Int {
        // 0~n 를 로그로 나눠 저역 분해능 확보
        val f = Math.exp(((i.toFloat() / BARS) * Math.log(n.toDouble()).toFloat()).toDouble()).toFloat()
        return f.toInt().coerceIn(1, n)
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Ripple levels are advanced once per draw. When not playing, there is no repost, so bars
        // ease toward 0.02 only on external redraws.
        if (!live) {
            // 잔물결: 파형처럼 넘실거려 "켜져 있다"만 알린다
            phase += 0.055f
            for (i in 0 until BARS) {
                val t = if (playing) {
                    // The first factor is 0–0.30 and the second 0.45–1.0, so t stays within
                    // 0.18–0.48.
                    0.18f + .30f * (0.5f + 0.5f * Math.sin((phase + i * 0.42f).toDouble()).toFloat()) *
                        (0.45f + 0.55f * Math.sin((phase * 0.31f + i * 0.11f).toDouble()).toFloat() *
                            Math.sin((phase * 0.31f + i * 0.11f).toDouble()).toFloat())
                } else 0.02f
                level[i] = level[i] * 0.70f + t * 0.30f
                // The cap is pinned to the bar, so the skip below hides it in ripple mode.
                peak[i] = level[i]
            }
            if (playing) postInvalidateOnAnimation()
        }

        // The gap is 28% of a slot. At w=560, slot=20, gap=5.6, and bw≈14.6.
        val gap = w / BARS * 0.28f
        val bw = (w - gap * (BARS - 1)) / BARS
        val mainCol = tint
        // Color.rgb makes the result opaque, dropping tint alpha.
        val hotCol = blend(mainCol, 0xFFFFFFFF.toInt(), 0.55f)   // 꼭대기만 환한 끝

        // 막대 몸통 — 아래는 tint, 위로 갈수록 밝아지는 그라데이션
        paint.shader = LinearGradient(0f, h, 0f, 0f, mainCol, hotCol, Shader.TileMode.CLAMP)
        for (i in 0 until BARS) {
            val x = i * (bw + gap)
            // The height floor keeps a stub visible for silent bars.
            val bh = (level[i] * h).coerceAtLeast(bw * 0.35f)
            val y = h - bh
            val rr = bw * 0.30f
            cv.drawRoundRect(x, y, x + bw, h, rr, rr, paint)
        }
        paint.shader = null
        // 천장 꼭지 — 반투명 흰색
        paint.color = Color.argb(120, 255, 255, 255)
        for (i in 0 until BARS) {
            val p = peak[i]
            if (p <= level[i] + 0.01f) continue
            val x = i * (bw + gap)
            val y = h - h * p
            cv.drawRoundRect(x, y, x + bw, y + bw * 0.18f, bw * 0.09f, bw * 0.09f, paint)
        }
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        val r = ch(Color.red(a), Color.red(b), t); val g = ch(Color.green(a), Color.green(b), t); val bl = ch(Color.blue(a), Color.blue(b), t)
        return Color.rgb(r, g, bl)
    }
    private fun ch(a: Int, b: Int, t: Float) = (a + (b - a) * t).toInt().coerceIn(0, 255)

    /**
     * Detaching here lets the last view to leave close the shared analyzer.
     */
    override fun onDetachedFromWindow() { Tap.detach(this); super.onDetachedFromWindow() }
}
