/*
 * Shows a radio screen with a grid of station tiles and a now-playing card, and mirrors the state
 * of the shared Radio object instead of playing anything itself. While attached to a window, the
 * page is registered as a Radio listener and reloads the station list, and it unregisters on
 * detach. Each onRadio callback rewrites the card's texts, logo mark, visualizer binding and
 * button dimming, then asks the adapter to rebind its tiles so the highlight follows
 * Radio.current. Taps on tiles and on the play and stop pills only call into Radio, so the screen
 * changes only when the listener callback arrives.
 */
package com.torvinor.launcher

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 라디오 페이지. 재생 로직은 싱글톤 [Radio]에 있고, 이 화면은 리스너로 붙어
 * 상태만 받아 표시한다.
 */
class RadioPage(ctx: Context, private val landscape: Boolean) : LinearLayout(ctx), Radio.Listener {

    private val list = RecyclerView(ctx)
    private val adapter = Adapter()
    private val viz = RadioViz(ctx)
    private val nowMark = NowMark(ctx)
    private val nameView = TextView(ctx)
    private val subView = TextView(ctx)
    /**
     * Both buttons are kept as fields so that onRadio can change their alpha after pill has styled
     * them.
     */
    private val playBtn = TextView(ctx)
    private val stopBtn = TextView(ctx)

    init {
        orientation = VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(10))
        val hint = NetHint(ctx)
        addView(hint, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(8)
        })
        val row = LinearLayout(ctx).apply {
            // In landscape the grid and the card sit side by side. In portrait they are stacked.
            orientation = if (landscape) HORIZONTAL else VERTICAL
        }

        // 좌/상: 방송국 그리드
        list.layoutManager = GridLayoutManager(ctx, if (landscape) 6 else 4)
        list.adapter = adapter
        list.clipToPadding = false
        row.addView(list, LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
            // In landscape the grid has width 0 and weight 1, so it fills what the fixed 300dp
            // card leaves. In portrait the row is vertical, so the weight goes to the height
            // instead and the card keeps a fixed 190dp.
            if (landscape) weight = 1f else { width = LayoutParams.MATCH_PARENT; height = 0; weight = 1f }
        })

        // 우/하: 재생 중 카드
        row.addView(player(ctx), if (landscape)
            LayoutParams(dp(300), LayoutParams.MATCH_PARENT).apply { leftMargin = dp(14) }
        else LayoutParams(LayoutParams.MATCH_PARENT, dp(190)).apply { topMargin = dp(10) })

        // Height 0 with weight 1 gives the row all the height left below the hint.
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 0).apply { weight = 1f })
    }

    private fun player(ctx: Context): View {
        val card = LinearLayout(ctx).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(Style.glass)
                setStroke(dp(1), Style.glassEdge)
            }
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        card.addView(nowMark, LayoutParams(dp(72), dp(72)).apply { bottomMargin = dp(10) })
        nameView.apply {
            text = "방송국을 고르세요"; setTextColor(Style.ink)
            typeface = Style.medium; textSize = 19f; gravity = Gravity.CENTER; maxLines = 2
        }
        card.addView(nameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        subView.apply {
            text = ""; setTextColor(Style.muted)
            typeface = Style.regular; textSize = 12.5f; gravity = Gravity.CENTER; maxLines = 2
        }
        card.addView(subView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(3)
        })
        // The order of the addView calls sets the card's top-to-bottom order. With weight 1 and
        // height 0, the visualizer takes whatever card height the fixed items leave.
        card.addView(viz, LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
            weight = 1f; topMargin = dp(12); bottomMargin = dp(12)
        })
        // 컨트롤 — 재생 / 정지 버튼
        val controls = LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER
        }
        controls.addView(pill(playBtn, "재생", R.drawable.nav_media_play) {
            // Play only restarts Radio.current. If no station has been chosen, the tap does
            // nothing.
            Radio.current?.let { Radio.play(controls.context, it) }
        }, LayoutParams(0, dp(46)).apply { weight = 1f; rightMargin = dp(6) })
        controls.addView(pill(stopBtn, "정지", R.drawable.nav_media_stop) { Radio.stop() },
            LayoutParams(0, dp(46)).apply { weight = 1f; leftMargin = dp(6) })
        card.addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return card
    }

    /**
     * Styles the given TextView in place and returns it, so the result can go straight into
     * addView. An icon of 0 means no drawable.
     */
    private fun pill(v: TextView, label: String, icon: Int = 0, onTap: () -> Unit) = v.apply {
        text = label; setTextColor(Style.ink)
        typeface = Style.medium; textSize = 15f
        if (icon != 0) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = dp(8)
            // Tints the icon with the text color so both match.
            compoundDrawableTintList = ColorStateList.valueOf(Style.ink)
        }
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            cornerRadius = dp(23).toFloat(); setColor(Style.track)
            setStroke(dp(1), Style.glassEdge)
        }
        isClickable = true
        setOnClickListener { onTap() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pairs with the remove call in onDetachedFromWindow, so the page receives callbacks only
        // while it is attached.
        Radio.add(this)
        refresh()
    }

    fun refresh() {
        // Replaces the whole list and redraws every tile, so changes in the number or order of
        // stations are picked up.
        adapter.items = Radio.stations(context)
        adapter.notifyDataSetChanged()
    }

    override fun onDetachedFromWindow() {
        Radio.remove(this)
        super.onDetachedFromWindow()
    }

    /**
     * For example, LOADING with a station shows its name and "연결 중…". A null station with any
     * state other than LOADING, PLAYING or ERROR shows the prompt and an empty subtitle.
     */
    override fun onRadio(state: Int, station: Radio.Station?, message: String?) {
        nameView.text = station?.name ?: "방송국을 고르세요"
        subView.text = when (state) {
            Radio.LOADING -> "연결 중…"
            Radio.PLAYING -> "재생 중"
            Radio.ERROR -> message ?: "재생할 수 없습니다"
            else -> if (station == null) "" else "정지됨"
        }
        subView.setTextColor(if (state == Radio.ERROR) Style.danger else Style.muted)
        // 시각화 색을 방송국 색에 맞춘다.
        station?.let { viz.setTint(it.color) }
        // Passing null makes NowMark draw nothing, because its onDraw returns early. The tint
        // above changes only for a non-null station, so the visualizer keeps its last color.
        nowMark.set(station)

        // 재생 중일 때만 시각화를 돌린다.
        viz.bind(Radio.sessionId, state == Radio.PLAYING)

        // 연결·재생 중엔 재생 버튼을, 그 외엔 정지 버튼을 흐리게 한다.
        val loading = state == Radio.LOADING
        // PLAYING gives play 0.45 and stop 1. ERROR or a stopped state gives play 1 and stop 0.45.
        val active = loading || state == Radio.PLAYING
        playBtn.alpha = if (active) 0.45f else 1f
        stopBtn.alpha = if (active) 1f else 0.45f

        // Rebinding moves the selection highlight to whichever tile matches Radio.current.
        adapter.notifyDataSetChanged()
    }

    // 현재 방송국 로고 배너용 뷰 — RadioLogo 로 이미지를 받아 Tile 과 같은 라운드
    // 클립으로 그리고, 이미지가 없으면 컬러 마크로 대체한다.
    private class NowMark(ctx: Context) : View(ctx) {
        private var st: Radio.Station? = null
        private val rect = RectF()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        fun set(s: Radio.Station?) { st = s; invalidate() }
        override fun onDraw(cv: Canvas) {
            val s = st ?: return
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            // The logo is requested at the view's width. If it is null, the colored mark from
            // drawMark is drawn instead.
            val logo = RadioLogo.get(context, s, width)
            if (logo != null) {
                // The corner radius is 24% of the side, so a 72px-wide view gets a radius of about
                // 17.3px.
                val r = width * 0.24f
                // Saving and restoring keeps the rounded clip limited to the bitmap draw.
                val save = cv.save()
                cv.clipPath(Path().apply { addRoundRect(rect, r, r, Path.Direction.CW) })
                cv.drawBitmap(logo, null, rect, paint)
                cv.restoreToCount(save)
            } else RadioLogo.drawMark(cv, s, rect, false)
        }
    }

    // 방송국 타일: 로고 이미지(있으면) / 없으면 마크 + 아래 이름.
    // 이름이 타일보다 넓으면 줄이고 말줄임표를 붙인다.
    private class Tile(ctx: Context) : View(ctx) {
        private var st: Radio.Station? = null
        private var sel = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        fun bind(s: Radio.Station, selected: Boolean) { st = s; sel = selected; invalidate() }
        /**
         * Height is always 1.34 times the width the grid offers, whatever the height spec says. A
         * 100px column gives a 134px tile.
         */
        override fun onMeasure(w: Int, h: Int) {
            val s = MeasureSpec.getSize(w)
            setMeasuredDimension(s, (s * 1.34f).toInt())
        }
        override fun onDraw(cv: Canvas) {
            val s = st ?: return
            // With width 100: side is 13, art is 74, and the logo square spans 13 to 87 across and
            // 7.15 to 81.15 down. The label baseline falls near 96.65, with a text size of 11.5.
            val side = width * 0.13f
            val art = width - side * 2
            val top = side * 0.55f
            rect.set(side, top, side + art, top + art)
            val logo = RadioLogo.get(context, s, art.toInt())
            if (logo != null) {
                val r = art * 0.24f
                // 로고 이미지 — 타일 라운드로 클립해 그린다.
                val save = cv.save()
                cv.clipPath(Path().apply { addRoundRect(rect, r, r, Path.Direction.CW) })
                cv.drawBitmap(logo, null, rect, paint)
                cv.restoreToCount(save)
                // The selection ring is drawn only over an image. Without one, drawMark receives
                // the selected flag itself.
                if (sel) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = art * 0.055f
                    paint.color = Style.ink
                    cv.drawRoundRect(rect, r, r, paint)
                    // The paint is reset to FILL because the same Paint draws the label next.
                    paint.style = Paint.Style.FILL
                }
            } else {
                RadioLogo.drawMark(cv, s, rect, sel)
            }
            paint.color = if (sel) Style.ink else Style.muted
            paint.typeface = if (sel) Style.medium else Style.regular
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = width * 0.115f
            var name = s.name
            // Characters are removed until the name fits 96% of the width, or until only three
            // remain.
            while (paint.measureText(name) > width * 0.96f && name.length > 3) name = name.dropLast(1)
            // A name that differs from s.name was trimmed. It loses one more character for the
            // ellipsis, so at least two remain before it.
            val label = if (name != s.name) name.dropLast(1) + "…" else name
            cv.drawText(label, width / 2f, rect.bottom + width * 0.155f, paint)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * The list is loaded once at construction, and refresh replaces it on each attach.
         */
        var items: List<Radio.Station> = Radio.stations(this@RadioPage.context)
        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = Holder(Tile(parent.context))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val s = items[position]
            val tile = holder.itemView as Tile
            // The tile is selected when its id equals that of Radio.current. With no current
            // station, no tile is selected.
            tile.bind(s, Radio.current?.id == s.id)
            // The listener is reset on every bind, so a recycled tile toggles the station it now
            // shows.
            holder.itemView.setOnClickListener { Radio.toggle(this@RadioPage.context, s) }
        }
    }

    private class Holder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Converts dp to pixels and truncates with toInt. For example, 14dp at density 2 gives 28px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
