/*
 * Shows the enabled tiles from DashConfig in a grid of cols columns and stretches the row height
 * so the rows fill the page height. `all` keeps the saved order, hidden tiles included. `shown` is
 * the enabled subset that the adapter and span lookup read. A long-press drag reorders both lists
 * together and saves `all` when the drag ends. reloadConfig rebuilds `shown` from storage, and
 * update sends a new snapshot to the tiles.
 */
package com.torvinor.launcher

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.ranges.coerceIn

/** 계기판 한 페이지: 타일 목록을 cols×rows 칸 기준 "꽉 채움" 배치 + 타일 편집(드래그 재정렬, 크기 = span).
 *  항상 꽉 참 — 남는 칸 없이 페이지 높이에 행높이를 맞춘다(거대 행 방지). */
class DashboardPage(context: Context, private val cols: Int, private val rows: Int) : FrameLayout(context) {

    private val config = DashConfig(context)
    private var all = config.load().toMutableList()                // 전체(순서 포함)
    private val shown = ArrayList<TileConfig>()    // 표시 대상만
    private var snap = VehicleData.Snapshot()
    private var rowH = 0
    private var pageH = 0

    /** span 정규화: cols≤2 는 1(반폭)|cols(전폭) 2단, 그 외 1~cols */
    private fun spanOf(c: TileConfig): Int = if (cols <= 2) (if (c.span >= 3) cols else 1)
        else c.span.coerceIn(1, cols)

    private val list = RecyclerView(context)
    private inner class VH(val v: TileView) : RecyclerView.ViewHolder(v)

    private val adapter = object : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(TileView(context))
        override fun getItemCount() = shown.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val c = shown[pos]
            h.v.tile = c.tile
            // When cols ≤ 2, TileView receives 3 for a full-width tile and 2 for a half-width one.
            // Otherwise it receives the raw c.span, not the clamped spanOf value.
            h.v.span = if (cols <= 2) (if (spanOf(c) == cols) 3 else 2) else c.span
            h.v.analog = config.speedAnalog
            h.v.tyreUnit = config.tyreUnit
            h.v.tileStyle = config.tileStyle
            h.v.gpsAnalog = config.gpsAnalog
            h.v.rpmAnalog = config.rpmAnalog
            h.v.torqueAnalog = config.torqueAnalog
            h.v.tempAnalog = config.tempAnalog
            h.v.torqueUnit = config.torqueUnit
            // 전역 게이지 부드러움 값을 타일에 전달.
            h.v.smoothing = config.gaugeSmoothFactor
            // Every tile is rowH tall. Until onSizeChanged has run, rowH is 0.
            h.v.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, rowH)
            h.v.update(snap)
        }
    }

    init {
        val lm = GridLayoutManager(context, cols).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Positions outside `shown` count as 1. spanOf keeps every size within 1..cols, so
                // no item is wider than a grid row.
                override fun getSpanSize(pos: Int) = shown.getOrNull(pos)?.let(::spanOf) ?: 1
            }
        }
        list.layoutManager = lm
        list.adapter = adapter
        list.itemAnimator = null
        addView(list, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val ith = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun isLongPressDragEnabled() = true   // 타일을 길게 눌러 드래그·재배열
            override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder): Boolean {
                val from = a.bindingAdapterPosition; val to = b.bindingAdapterPosition
                // A negative position means the holder is no longer bound, so the move is refused.
                if (from < 0 || to < 0) return false
                val fa = shown[from]; val fb = shown[to]
                all.remove(fa)
                // Example: with shown [A,B,C] and all [A,X,B,C], dragging A onto C removes A to
                // give [X,B,C]. C is at index 2, and moving forward adds 1, so the result is
                // [X,B,C,A]. Hidden tiles keep their place relative to the others.
                all.add(all.indexOf(fb) + if (from < to) 1 else 0, fa)
                shown.removeAt(from); shown.add(to, fa)
                adapter.notifyItemMoved(from, to)
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
                super.onSelectedChanged(vh, state)
                if (state == ItemTouchHelper.ACTION_STATE_DRAG) setEditing(true)   // 편집 아이콘 모드
            }
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                setEditing(false)
                // Storage is written once when the drag ends, not on every onMove step.
                config.save(all)
            }
        })
        ith.attachToRecyclerView(list)

        rebuild()
    }

    private fun setEditing(on: Boolean) {
        for (i in 0 until list.childCount) (list.getChildAt(i) as? TileView)?.editing = on
    }

    /** 페이지 높이가 정해지면(꽉 채움) 행높이 계산 후 재바인드 */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        pageH = h
        fitRows()
    }

    /** 표시 타일의 칸 수로 줄 수(2~rows)를 구해 페이지 높이를 나눈 값을 행높이로 쓴다. */
    private fun fitRows() {
        // Nothing is computed until layout has given the page a height.
        if (pageH <= 0) return
        val totalSlots = shown.sumOf { spanOf(it) }
        // Example: with cols 4 and spans summing to 9, ceil(9/4) = 3, which stays within 2..rows.
        // A 900 px page then gets 300 px rows. Totals past rows×cols stay at rows, so the grid
        // scrolls.
        val r = (kotlin.math.ceil(totalSlots.toDouble() / cols)).toInt().coerceIn(2, rows)
        val newRowH = pageH / r
        // The grid is rebound only when the height actually changes.
        if (newRowH != rowH && newRowH > 0) { rowH = newRowH; adapter.notifyDataSetChanged() }
    }

    /** 설정 변경(표시/가림, 단위) 반영 — 다시 읽어 재바인드 */
    fun reloadConfig() {
        all = config.load().toMutableList()
        rebuild()
    }

    private fun rebuild() {
        shown.clear()
        shown.addAll(all.filter { it.enabled })
        fitRows()                  // 타일 수가 바뀌면 행높이/줄수 재계산
        // The grid is rebound even if fitRows did not notify, because the contents of `shown`
        // changed.
        adapter.notifyDataSetChanged()
    }

    fun update(s: VehicleData.Snapshot) {
        // The snapshot is kept so that tiles bound later in onBindViewHolder show it. Only
        // attached children are updated here.
        snap = s
        for (i in 0 until list.childCount) (list.getChildAt(i) as? TileView)?.update(s)
    }
}
