package com.torvinor.launcher

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 좌석 축 조절기 — 축마다 −/+ 버튼과 현재값(가능하면 %)을 보인다.
 * 값이 Int.MIN_VALUE인 축은 차가 열어 주지 않는 항목이다.
 */
class SeatAdjustView(ctx: Context, private val driver: Boolean, private val host: Host): LinearLayout(ctx) {

    /**
     * Int.MIN_VALUE marks an axis as absent, both in values read and in values written.
     */
    interface Host {
        fun note(text: String)
        /** 다섯 축 현재값(axis 0..4 순), 읽기 실패면 null. */
        fun seatRead(driver: Boolean): IntArray?
        /** 부분 적용 — 바꾸지 않을 축은 Int.MIN_VALUE로 채워 넘긴다. */
        fun seatWrite(driver: Boolean, v: IntArray)
    }

    // axis 0..4 = 등받이·높이·전후·방석·다리받침.
    private val axes = listOf(
        Triple(0, "등받이", "ic_bg_seat_adjust_backrest"),
        Triple(1, "높이", "ic_bg_seat_adjust_h"),
        Triple(2, "전후", "ic_bg_seat_adjust_forth"),
        Triple(3, "방석", "ic_bg_seat_adjust_sitpoint"),
        Triple(4, "다리받침", "ic_bg_seat_adjust_leg")
    ).let { if (driver) it else it.take(2) } // 조수석은 앞 두 축만
    /**
     * Keyed by axis index, so the passenger view holds only keys 0 and 1.
     */
    private val valLabels = HashMap<Int, TextView>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 좌석 그림이 있으면 왼쪽에 120dp로 둔다.
        SeatArt.get(ctx, "car_seat")?.let { art ->
            val iv = ImageView(ctx).apply {
                setImageDrawable(art); adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(iv, LayoutParams(dp(120), dp(120)).apply { rightMargin = dp(16) })
        }
        val col = LinearLayout(ctx).apply { orientation = VERTICAL }
        for ((idx, label, _) in axes) {
            col.addView(axisRow(idx, label), LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        }
        // Zero width with weight 1 makes the column fill whatever the optional seat image leaves.
        addView(col, LayoutParams(0, -2, 1f))
        // Runs during construction, so host must already answer seatRead.
        refresh()
    }

    private fun axisRow(idx: Int, label: String): LinearLayout {
        val row = LinearLayout(context); row.orientation = HORIZONTAL; row.gravity = Gravity.CENTER_VERTICAL
        row.addView(TextView(context).apply {
            text = label; setTextColor(Style.muted); typeface = Style.regular; textSize = 14f
        }, LayoutParams(dp(76), -2))
        val v = TextView(context).apply {
            setTextColor(Style.ink); typeface = Style.medium; textSize = 15f; gravity = Gravity.CENTER
        }
        valLabels[idx] = v
        row.addView(step(R.drawable.nav_minus, idx, -1))
        row.addView(v, LayoutParams(dp(66), -2))
        row.addView(step(R.drawable.nav_plus, idx, +1))
        return row
    }

    // 버튼 = 모서리 둥근 트랙 배경 + 1dp 테두리 + 가운데 벡터 아이콘(−/+). 터치 영역은 46×38dp.
    private fun step(res: Int, idx: Int, d: Int) = ImageView(context).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(Style.ink)
        setPadding(dp(9), dp(9), dp(9), dp(9))
        background = GradientDrawable().apply {
            cornerRadius = dp(11).toFloat(); setColor(Style.track)
            setStroke(dp(1), Style.glassEdge)
        }
        layoutParams = LayoutParams(dp(46), dp(38)).apply { leftMargin = dp(4); rightMargin = dp(4) }
        isClickable = true
        setOnClickListener { move(idx, d) }
    }

    private fun move(idx: Int, d: Int) {
        // Each step rereads the seat, so it moves from the car's current value, not the shown
        // label.
        val cur = host.seatRead(driver)
        if (cur == null) {
            host.note("시트 위치를 못 읽었습니다 — 설정 › 정보에서 SDK 연결을 확인하세요 (진단: --ez seatprobe true)")
            return
        }
        // An index beyond the returned array is ignored silently.
        val target = cur.getOrNull(idx) ?: return
        if (target == Int.MIN_VALUE) { host.note("이 차는 이 항목을 열어 주지 않습니다"); return }
        // 누른 축만 한 칸 옮기고, 나머지 축은 Int.MIN_VALUE로 두어 건드리지 않는다.
        val v = IntArray(5) { Int.MIN_VALUE }
        // No range check here; the written value is simply current ±1.
        v[idx] = target + d
        host.seatWrite(driver, v)
        // 쓰기가 반영될 틈을 두고 다시 읽어 표시한다.
        postDelayed({ refresh() }, 400)
    }

    fun refresh() {
        // A failed read leaves the previous labels as they were.
        val cur = host.seatRead(driver) ?: return
        SeatMemory.observe(context, driver, cur)   // 읽은 값을 SeatMemory에 쌓는다
        // %로 바꿀 수 있는 축은 %로, 아니면 읽은 값 그대로.
        for ((idx, _, _) in axes) {
            val raw = cur.getOrNull(idx)
            valLabels[idx]?.text = when {
                raw == null -> "—"
                raw == Int.MIN_VALUE -> "—"
                else -> SeatMemory.percentOf(context, driver, idx, raw)?.let { "$it%" } ?: raw.toString()
            }
        }
    }

    /**
     * Truncates toward zero. At density 1.5, dp(1) is 1 pixel.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
