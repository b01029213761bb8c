/*
 * Builds a TV page that shows a video SurfaceView inside a rounded stage, with a channel list
 * below it in portrait or beside it in landscape, and updates itself from Tv's listener callbacks.
 * Touches on the stage go through a GestureDetector. A single tap dismisses the safety notice or
 * controls playback, and a double tap goes full screen. The surface is handed to Tv when it is
 * created, or on attach if it is already valid, and released only while Tv still holds it. In
 * portrait a drag handle moves the split weight that the stage and the list share, and the weight
 * is saved to DashConfig when the finger lifts. Each Tv state change refreshes the hint, the
 * notice, the tile highlights and the letterboxed video size.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** TV page: video stage with the channel list below it (portrait) or beside it (landscape). */
class TvPage(ctx: Context, private val landscape: Boolean) : LinearLayout(ctx), Tv.Listener {

    /**
     * Its size is not fixed here; fitVideo resizes it to the video's aspect ratio inside the
     * stage.
     */
    private val video = SurfaceView(ctx)
    private val stage = FrameLayout(ctx)
    private val hint = TextView(ctx)
    /**
     * This overlay is added to the stage last and is also brought to front in onTv, so it covers
     * both the video and the hint while visible.
     */
    private val safety = TextView(ctx).apply {
        text = "주행 중에는 보지 마세요\n\n영상 시청은 정차 상태에서만 하세요.\n운전자 시야를 가리면 사고로 이어집니다."
        setTextColor(Color.WHITE); typeface = Style.medium; textSize = 17f
        gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f)
        setBackgroundColor(Color.parseColor("#E6101820"))
        visibility = View.GONE
    }
    private val list = RecyclerView(ctx)
    private val adapter = Adapter()
    private var full = false
    /**
     * The stage's share of the portrait weight, with the list taking 1 - split; only the dragger
     * clamps it to 0.25..0.75.
     */
    private var split = DashConfig(ctx).tvSplit
    /**
     * Holds the id of the channel whose notice was last shown; null lets the next LOADING show it
     * again.
     */
    private var safetyShownFor: String? = null
    /**
     * Fades out over 400 ms, then restores alpha to 1 so the next show starts opaque; used by the
     * tap, the 5 s timer and detach.
     */
    private val hideSafety = Runnable {
        safety.animate().alpha(0f).setDuration(400).withEndAction {
            safety.visibility = View.GONE; safety.alpha = 1f
        }.start()
    }

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // This is the first child; toggleFull hides it along with every other non-stage child.
        addView(NetHint(ctx), LayoutParams(-1, -2).apply { bottomMargin = dp(8) })

        // ── video stage ──
        stage.isClickable = true
        val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (safety.visibility == View.VISIBLE) { // acknowledge
                    // The pending timer is cancelled first so the same fade does not run a second
                    // time later.
                    removeCallbacks(hideSafety); hideSafety.run(); return true
                }
                // LOADING has no branch, so a tap while connecting is consumed and does nothing.
                when (Tv.state) {
                    // Playing or paused toggles the pause. Stopped or failed starts the current
                    // channel again, if there is one.
                    Tv.PLAYING, Tv.PAUSED -> Tv.togglePause()
                    Tv.STOPPED, Tv.ERROR -> Tv.current?.let { Tv.play(this@TvPage.context, it) }
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // The full-screen activity is tried first; the in-page toggle only runs when open
                // reports false.
                if (!TvFullActivity.open(context)) toggleFull()
                return true
            }
        })
        // Returning true consumes the whole touch stream, which the detector needs to recognise
        // double taps.
        stage.setOnTouchListener { _, ev -> gd.onTouchEvent(ev); true }
        video.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {
                Tv.attachSurface(h)
            }

            // Size changes are ignored here; refitting is driven by onTv and onSizeChanged
            // instead.
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
            override fun surfaceDestroyed(h: SurfaceHolder) {
                // Only this page's own surface is detached; the full-screen one may hold the video now.
                if (Tv.holder === h) Tv.attachSurface(null)
            }
        })
        hint.setText("채널을 고르세요")
        hint.setTextColor(Style.muted); hint.typeface = Style.regular
        hint.textSize = 16f; hint.gravity = Gravity.CENTER
        stage.background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(Color.parseColor("#EA070B12"))
            setStroke(dp(1), Style.glassEdge)
        }
        // Clips the video to the rounded background outline.
        stage.clipToOutline = true
        stage.addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        stage.addView(hint, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        stage.addView(safety, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        // The stage has height 0 and takes its size from its weight; landscape always gives it 1.
        addView(
            stage,
            LayoutParams(-1, 0).apply { weight = if (landscape) 1f else split })

        // draggable splitter between stage and list (portrait only)
        if (!landscape) {
            val handle = View(ctx).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(3).toFloat()
                    setColor(Style.track)
                }
            }
            val wrap = FrameLayout(ctx)
            wrap.addView(handle, FrameLayout.LayoutParams(dp(64), dp(5), Gravity.CENTER))
            // The wrapper gives the finger a 26 dp tall target, while the visible handle is only 5
            // dp.
            wrap.setOnTouchListener(dragger())
            addView(wrap, LayoutParams(-1, dp(26)))
        }

        // ── channel list ──
        list.layoutManager = if (landscape)
            LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        else GridLayoutManager(ctx, 4)
        list.adapter = adapter
        list.clipToPadding = false
        addView(list, LayoutParams(-1, 0).apply {
            if (landscape) {
                height = dp(104); weight = 0f; topMargin = dp(10)
            } else weight = 1f - split
        })
    }

    private fun dragger(): OnTouchListener = OnTouchListener { _, ev ->
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val avail = height - paddingTop - paddingBottom
                if (avail > 0) {
                    // Finger position relative to the top of the content. For example, with avail
                    // 1000 and the finger 400 below, split is 0.4; at 100 it clamps to 0.25.
                    val y = ev.rawY - locationOnScreenY() - paddingTop
                    split = (y / avail).coerceIn(0.25f, 0.75f)
                    applySplit()
                }
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The split is saved only when the drag ends, not on every move.
                DashConfig(context).tvSplit = split; true
            }

            else -> true
        }
    }

    private fun locationOnScreenY(): Int {
        val loc = IntArray(2); getLocationOnScreen(loc); return loc[1]
    }

    private fun applySplit() {
        (stage.layoutParams as LayoutParams).weight = split
        (list.layoutParams as LayoutParams).weight = 1f - split
        // Both weights are changed in place, so each view needs a new layout pass.
        stage.requestLayout(); list.requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The page stays registered only between attach and detach, so callbacks never reach a
        // detached page.
        Tv.add(this)
        refresh()
        // If the surface is already valid, attach it right away.
        video.holder.surface?.takeIf { it.isValid }?.let { Tv.attachSurface(video.holder) }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(hideSafety)
        Tv.remove(this)
        // Leaves full mode so the hidden children are visible again before detach.
        if (full) toggleFull()
        super.onDetachedFromWindow()
    }

    private fun toggleFull() {
        full = !full
        list.visibility = if (full) GONE else VISIBLE
        // Covers NetHint, the portrait splitter and the list; the list is also set explicitly
        // above.
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c !== stage) c.visibility = if (full) GONE else VISIBLE
        }
        (stage.layoutParams as LayoutParams).apply {
            weight = if (full || landscape) 1f else split; height = 0
        }
        // Reassigning the same params object makes the stage pick up the weight change.
        stage.layoutParams = stage.layoutParams
        requestLayout()
        // Posted so that fitVideo reads the stage size after the new layout pass.
        post { if (Tv.videoW > 0) fitVideo() }
    }

    fun refresh() {
        adapter.items = Tv.channels(context)
        // Every tile is rebound, since any channel may have been added, removed or reordered.
        adapter.notifyDataSetChanged()
    }

    override fun onTv(state: Int, ch: Tv.Channel?, message: String?) {
        // Show the driving-safety notice once per channel when it starts connecting.
        if (state == Tv.LOADING && ch?.id != safetyShownFor) {
            safetyShownFor = ch?.id
            removeCallbacks(hideSafety)
            safety.alpha = 1f
            safety.visibility = View.VISIBLE
            safety.bringToFront()
            postDelayed(hideSafety, 5000)
        }
        // Clearing on STOPPED makes a restart of the same channel show the notice again.
        if (state == Tv.STOPPED) safetyShownFor = null
        hint.text = when (state) {
            Tv.LOADING -> "${ch?.name ?: ""} 연결 중…"
            Tv.PLAYING -> ""
            Tv.ERROR -> message ?: "재생할 수 없습니다"
            Tv.PAUSED -> "눌러서 다시 재생"
            else -> "채널을 고르세요"
        }
        hint.setTextColor(if (state == Tv.ERROR) Style.danger else Style.muted)
        hint.visibility = if (state == Tv.PLAYING) View.GONE else View.VISIBLE
        if (state == Tv.PLAYING || state == Tv.PAUSED) {
            // The refit happens only once Tv has reported a video width.
            if (Tv.videoW > 0) fitVideo()
        }
        // Rebinds the tiles so the highlight follows Tv.current and Tv.isActive.
        adapter.notifyDataSetChanged()
    }

    /** Letterbox the video: scale it to fit inside the stage without cropping. */
    private fun fitVideo() {
        val w = stage.width
        val h = stage.height
        if (w <= 0 || h <= 0 || Tv.videoW <= 0 || Tv.videoH <= 0) return
        // The smaller ratio wins. For a 1000x500 stage and a 1920x1080 video, s is min(0.521,
        // 0.463) = 0.463, giving a centred 888x500 surface.
        val s = minOf(w.toFloat() / Tv.videoW, h.toFloat() / Tv.videoH)
        video.layoutParams = (video.layoutParams as FrameLayout.LayoutParams).apply {
            width = (Tv.videoW * s).toInt()
            height = (Tv.videoH * s).toInt()
            gravity = Gravity.CENTER
        }
        video.requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that fitVideo sees the stage's new size and not its old one.
        post { if (Tv.videoW > 0) fitVideo() } // re-fit once layout settles
    }

    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        // Loaded eagerly on construction; refresh replaces the list later.
        var items: List<Tv.Channel> = Tv.channels(this@TvPage.context)
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(Tile(p.context, landscape))

        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: Holder, i: Int) {
            val ch = items[i]
            (h.itemView as Tile).bind(ch, Tv.current?.id == ch.id && Tv.isActive())
            // The listener is set again on every bind, so a recycled tile never keeps the previous
            // channel.
            h.itemView.setOnClickListener { Tv.toggle(this@TvPage.context, ch) }
        }
    }

    private class Holder(v: View) : RecyclerView.ViewHolder(v)

    /** Channel tile: logo mark with the name below. */
    private class Tile(ctx: Context, private val landscape: Boolean) : View(ctx) {
        private var ch: Tv.Channel? = null
        private var sel = false
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val box = RectF()
        fun bind(c: Tv.Channel, s: Boolean) {
            ch = c; sel = s; invalidate()
        }

        override fun onMeasure(w: Int, h: Int) {
            if (landscape) {
                // Landscape tiles are a fixed 92 dp wide and at least 84 dp tall; portrait height
                // is 1.32 times the width, so 200 px gives 264.
                val hh = MeasureSpec.getSize(h).coerceAtLeast(dp(84))
                setMeasuredDimension(dp(92), hh)
            } else {
                val ww = MeasureSpec.getSize(w)
                setMeasuredDimension(ww, (ww * 1.32f).toInt())
            }
        }

        private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

        override fun onDraw(cv: Canvas) {
            val ch = ch ?: return
            val logoSize =
                if (landscape) (height * 0.52f) else (width * 0.72f)
            val cx = width / 2f
            val top = if (landscape) height * 0.1f else width * 0.08f
            box.set(
                cx - logoSize / 2, top, cx + logoSize / 2, top + logoSize
            )
            // The channel's fields are wrapped in a Radio.Station so the radio logo drawing is
            // reused, with sel passed on for the selected look.
            RadioLogo.drawMark(
                cv, Radio.Station(ch.id, ch.name, ch.url, ch.color),
                box, sel
            )
            // name under the logo
            p.color = if (sel) Style.ink else Style.muted
            p.typeface = if (sel) Style.medium else Style.regular
            p.textAlign = Paint.Align.CENTER
            // The text size is 11.5% of the tile's height in landscape or of its width in
            // portrait.
            p.textSize = (if (landscape) height else width) * 0.115f
            var name = ch.name
            // Drops characters until the name fits in 96% of the width, but never below 3
            // characters.
            while (p.measureText(name) > width * 0.96f && name.length > 3) name = name.dropLast(1)
            // If the name was cut, one more character is dropped to make room for the ellipsis; a
            // name fitting at 7 characters becomes 6 plus "…".
            if (name != ch.name) name = name.dropLast(1) + "…"
            cv.drawText(
                name,
                cx,
                box.bottom + (if (landscape) height * 0.17f else width * 0.155f),
                p
            )
        }
    }
}
