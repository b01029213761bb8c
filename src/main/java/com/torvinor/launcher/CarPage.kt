package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * 2페이지 — 자동차 기능. 카테고리별 타일 RecyclerView (GridLayoutManager + SpanSizeLookup → 헤더 전폭).
 * 페이지폭 기반 열 수, 리사이즈 시 열/높이 재계산. 롱프레스 드래그 재배치(카테고리 내).
 * 한 번도 신호가 들어온 적 없는 미지원 기능은 그리드에서 빠짐.
 */
class CarPage(context: Context, private val cols: Int) : FrameLayout(context) {

    interface Host {
        fun carFn(fn: CarFn)
    }

    var host: Host? = null

    private val config = DashConfig(context)

    /**
     * Full user order across all categories, including hidden ones. Drags edit this list and
     * clearView saves it.
     */
    private var order: MutableList<CarFn> = config.carOrder().toMutableList()
    private var unsupported: Set<String> = emptySet()
    private val rows = ArrayList<Any>()  // CarCat 또는 CarFn
    private var snap = VehicleData.Snapshot()
    /**
     * Header rows span this many columns. It must match grid.spanCount, or headers will not fill
     * the row.
     */
    private var spans = cols              // 페이지폭 기반 열 수 (onSizeChanged 가 갱신)
    /**
     * Stays 0 until the first onSizeChanged, which then rebinds every tile at the real height.
     */
    private var rowH = 0

    private val list = RecyclerView(context)
    private lateinit var grid: GridLayoutManager

    private val adapter = object : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int) = if (rows[position] is CarCat) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            if (viewType == 0) VH(TextView(context).apply {
                textSize = 17f; typeface = Style.bold; setTextColor(Style.ink); letterSpacing = 0.06f
                setPadding(dp(11), 0, dp(10), dp(8)); gravity = Gravity.BOTTOM
            })
            else VH(CarTile(context))

        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = rows[pos]
            if (item is CarCat) {
                (h.itemView as TextView).text = item.label
                h.itemView.layoutParams = RecyclerView.LayoutParams(-1, dp(54))
            } else if (item is CarFn) {
                val t = h.itemView as CarTile
                t.layoutParams = RecyclerView.LayoutParams(-1, rowH)
                t.bind(item, snap)
                t.setOnClickListener { host?.carFn(item) }
            }
        }

        override fun getItemCount() = rows.size
    }

    init {
        grid = GridLayoutManager(context, cols).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // getOrNull returns null for a position outside rows, so that position gets span 1
                // instead of throwing.
                override fun getSpanSize(position: Int): Int = if (rows.getOrNull(position) is CarCat) spans else 1
            }
        }
        list.layoutManager = grid
        list.adapter = adapter
        list.itemAnimator = null
        list.clipToPadding = false
        list.setPadding(0, 0, 0, dp(8))
        setBackgroundColor(Color.argb(234, 7, 11, 18))
        addView(list, LayoutParams(-1, -1))

        // 롱프레스 드래그 — 같은 카테고리 안에서만 재배치.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun isLongPressDragEnabled() = true
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            // Headers return 0 here, so they cannot be picked up.
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                if (rows.getOrNull(vh.bindingAdapterPosition) is CarFn) super.getMovementFlags(rv, vh) else 0
            // Tiles can only be dropped onto tiles of the same category, so the headers always
            // stay in place.
            override fun canDropOver(rv: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val a = rows.getOrNull(current.bindingAdapterPosition) as? CarFn ?: return false
                val b = rows.getOrNull(target.bindingAdapterPosition) as? CarFn ?: return false
                return a.cat == b.cat
            }
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                val a = rows.getOrNull(from.bindingAdapterPosition) as? CarFn ?: return false
                val b = rows.getOrNull(to.bindingAdapterPosition) as? CarFn ?: return false
                if (a.cat != b.cat) return false
                // Insert after b when moving down, before b when moving up. From [A,B,C], dragging
                // A onto C gives [B,C,A], and dragging C onto A gives [C,A,B].
                order.remove(a); order.add(order.indexOf(b) + (if (from.bindingAdapterPosition < to.bindingAdapterPosition) 1 else 0), a)
                rows.add(to.bindingAdapterPosition, rows.removeAt(from.bindingAdapterPosition))
                adapter.notifyItemMoved(from.bindingAdapterPosition, to.bindingAdapterPosition)
                return true
            }
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // Saved once the gesture ends, not on every intermediate onMove.
                config.saveCarOrder(order)
            }
        }).attachToRecyclerView(list)

        rebuild()
    }

    /** carHidden/carOrder 를 다시 읽어 그리드를 갱신. */
    fun reloadConfig() {
        order = config.carOrder().toMutableList()
        rebuild()
    }

    /** 순서 + 미지원 + 사용자 숨김(carHidden) 반영해 그리드 재구성. */
    private fun rebuild() {
        // hidden 플래그가 붙은 기능은 그리드에서 항상 제외.
        val hide = config.carHidden() + unsupported + CarFn.values().filter { it.hidden }.map { it.id }
        rows.clear()
        for (cat in CarCat.values()) {
            // Categories follow CarCat declaration order. Inside a category, items follow the
            // saved order.
            val items = order.filter { it.cat == cat && it.id !in hide }
            // A category with no visible items gets no header.
            if (items.isNotEmpty()) { rows.add(cat); rows.addAll(items) }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        if (w <= 0) return
        // For example, 1200 px wide at density 2 gives 1200 / 360 = 3 columns. Narrow widths still
        // get 2 columns, and wide ones stop at 10.
        val newSpans = (w / dp(180)).coerceIn(2, 10)     // 페이지폭 기반 열 수
        val newRowH = dp(96)                             // 타일 높이 고정
        if (newSpans != spans) { spans = newSpans; grid.spanCount = newSpans }
        if (newRowH != rowH) { rowH = newRowH; adapter.notifyDataSetChanged() }
    }

    fun update(s: VehicleData.Snapshot) {
        snap = s
        // Must run before the unsupported check, so a value seen in this snapshot counts straight
        // away.
        for ((k, v) in s.specValues) if (v.toInt() != 0) everSeen.add(k)
        // 미지원 = 한 번도 live 였던 적 없고, spec.off 가 0 이 아니며, 현재 값도 0 인 fn. 값이 비어 있으면 판정하지 않음.
        val newUn = if (s.specValues.isEmpty()) emptySet()
        else CarFn.values().filter { it.id !in everSeen && (it.spec?.off ?: 0) != 0 && (s.specValues[it.id] ?: 0) == 0 }.map { it.id }.toSet()
        // rebuild rebinds every tile with the new snap, so the per-tile refresh below would add
        // nothing.
        if (newUn != unsupported) { unsupported = newUn; rebuild(); return }   // 미지원 판정 바뀔 때만 그리드 재구성

        // 라이브만 갱신 — 보이는 타일들에서.
        // Only attached tiles are refreshed. Off-screen tiles pick up snap when they are bound.
        for (i in 0 until list.childCount) (list.getChildAt(i) as? CarTile)?.refresh(s)
    }

    // 생애 상태 — 한 번이라도 live(!=0) 였던 fn id. 일시적인 0 에도 미지원으로 뒤집히지 않게 한다.
    private val everSeen = HashSet<String>()

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private inner class VH(v: View) : RecyclerView.ViewHolder(v)
}
