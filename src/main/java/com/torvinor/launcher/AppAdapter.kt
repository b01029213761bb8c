/*
 * Builds each cell of an app grid in code and fills it with an AppEntry's icon and label. Taps
 * call onLaunch and long presses call onPinToggle. Callers replace the whole list through submit.
 * getItemCount and onBindViewHolder both read that same private list.
 */
package com.torvinor.launcher

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** 앱 격자 어댑터. 탭 → 실행, 길게 → 고정 토글. */
class AppAdapter(
    private val onLaunch: (AppEntry) -> Unit,
    private val onPinToggle: (AppEntry) -> Unit,
) : RecyclerView.Adapter<AppAdapter.Holder>() {

    /**
     * The adapter keeps its own copy, so later changes to the caller's list do not show until the
     * next submit.
     */
    private val items = ArrayList<AppEntry>()

    fun submit(list: List<AppEntry>) {
        items.clear()
        items.addAll(list)
        // There is no diffing, so every submit rebinds the whole grid.
        notifyDataSetChanged()
    }

    class Holder(val root: LinearLayout, val icon: ImageView, val label: TextView) :
        RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val ctx = parent.context
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(ctx, 6), dp(ctx, 14), dp(ctx, 6), dp(ctx, 14))
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The whole cell takes the click and long-click listeners set in onBindViewHolder.
            isClickable = true
            isFocusable = true
        }
        val icon = ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64))
        }
        val txt = TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            maxLines = 1
            // Long labels are cut to one line and end in an ellipsis.
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 6), 0, 0)
            setShadowLayer(4f, 0f, 1f, 0xFF000000.toInt())
        }
        root.addView(icon)
        root.addView(txt)
        return Holder(root, icon, txt)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val e = items[position]
        h.icon.setImageDrawable(e.icon)
        h.label.text = e.label
        // Holders are recycled, so the listeners are set again on every bind and capture the
        // current entry.
        h.root.setOnClickListener { onLaunch(e) }
        // Returning true consumes the long press, so no click follows it.
        h.root.setOnLongClickListener { onPinToggle(e); true }
    }

    override fun getItemCount(): Int = items.size

    companion object {
        /**
         * Converts dp to pixels; for example, at density 2.0, dp(ctx, 64) gives 128, and toInt
         * drops any fraction.
         */
        fun dp(ctx: Context, v: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics
            ).toInt()
    }
}
