package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** "지금 듣는 음악" 카드 — 앨범아트, 제목·아티스트, 재생 위치, 이전/재생·일시정지/다음. 탭하면 플레이어 앱. */
@Suppress("UNUSED_PARAMETER")
class MediaCard(context: Context, private val media: MediaHub, cfg: DashConfig) : LinearLayout(context) {
    private val art = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = TextView(context).apply { setTextColor(Style.ink); textSize = 18f; typeface = Style.medium; maxLines = 2 }
    private val artist = TextView(context).apply { setTextColor(Style.muted); textSize = 14f; maxLines = 1 }
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
    private val time = TextView(context).apply { setTextColor(Style.faint); textSize = 12f }
    private val play = Glyph(context, "play")
    private var dur = 0L
    private val tick = object : Runnable {
        override fun run() { showPosition(); if (isAttachedToWindow) postDelayed(this, 1000) }
    }

    init {
        orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        val pad = dp(14); setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#EA0C1120")); setStroke(dp(1), Style.glassEdge)
        }
        addView(TextView(context).apply { text = "지금 듣는 음악"; setTextColor(Style.faint); textSize = 12f })
        addView(art, LayoutParams(dp(120), dp(120)).apply { topMargin = dp(8) })
        addView(title, LayoutParams(-1, -2).apply { topMargin = dp(8) })
        addView(artist, LayoutParams(-1, -2))
        addView(bar, LayoutParams(-1, dp(6)).apply { topMargin = dp(8) })
        addView(time, LayoutParams(-1, -2))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(button("prev") { media.prev() })
            addView(play.also { wire(it) { media.playPause() } })
            addView(button("next") { media.next() })
        }, LayoutParams(-1, -2).apply { topMargin = dp(6) })
        setOnClickListener { media.openApp() }
        update(media.lastNow ?: MediaHub.Now(null, null, false, null))
    }

    private fun button(kind: String, onClick: () -> Unit) = Glyph(context, kind).also { wire(it, onClick) }
    private fun wire(g: Glyph, onClick: () -> Unit) {
        g.layoutParams = LayoutParams(dp(44), dp(44)).apply { setMargins(dp(6), 0, dp(6), 0) }
        g.isClickable = true; g.setOnClickListener { onClick() }
    }

    fun update(now: MediaHub.Now) {
        title.text = now.title ?: "재생 중인 음악 없음"
        artist.text = now.artist ?: ""
        when {
            now.art != null -> art.setImageBitmap(now.art)
            now.artUri != null -> art.setImageURI(Uri.parse(now.artUri))
            else -> art.setImageDrawable(GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Style.track) })
        }
        play.setKind(if (now.playing) "pause" else "play"); play.setActive(now.playing); play.invalidate()
        dur = now.durMs
        showPosition()
    }

    private fun showPosition() {
        val pos = media.positionMs()
        if (dur <= 0 || pos < 0) { bar.progress = 0; time.text = ""; return }
        bar.progress = (pos * 1000 / dur).toInt().coerceIn(0, 1000)
        time.text = "${clock(pos)} / ${clock(dur)}"
    }

    private fun clock(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(tick) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
