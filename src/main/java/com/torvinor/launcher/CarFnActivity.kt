/*
 * Builds a settings screen in code that lists every function from DashConfig.carOrder as a row
 * with its glyph, label and switch. Each switch writes that function's hidden flag through
 * DashConfig.setCarHidden as soon as it is toggled, so there is no separate save step. The Done
 * button only finishes the activity.
 */
package com.torvinor.launcher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 차량 기능 설정 — 2페이지에 보일 CarFn 을 고른다.
 * 숨김 목록은 DashConfig.setCarHidden 으로 저장.
 */
class CarFnActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfg = DashConfig(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0B1220"), Color.parseColor("#10192A")))
            setPadding(dp(28), dp(18), dp(28), dp(14))
        }
        root.addView(TextView(this).apply {
            text = "차량 기능 항목"; setTextColor(Style.ink); textSize = 26f; typeface = Style.thin
        })
        root.addView(TextView(this).apply {
            text = "2페이지에 보일 기능을 고릅니다. 순서는 2페이지에서 길게 눌러 끌면 바꿉니다. 차가 지원하지 않는 기능은 「—」로 남으니 꺼 두세요."
            setTextColor(Color.parseColor("#8A9BB0")); textSize = 13f
            setPadding(0, dp(4), 0, dp(12))
        })

        val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The hidden set is read once before the loop and only sets each switch's starting state.
        // Later toggles go straight to config without updating this set.
        val hidden = cfg.carHidden()
        for (fn in cfg.carOrder()) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(6), dp(12), dp(6))
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat(); setColor(Style.glass)
                    setStroke(dp(1), Style.glassEdge)
                }
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row spans the
                // list.
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }
            }
            row.addView(Glyph(this, fn.glyph).apply { setBadge(fn.badge) }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(12) })
            row.addView(TextView(this).apply { text = fn.label; setTextColor(Style.ink); textSize = 16f },
                LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(Switch(this).apply {
                // On means shown. A function in the hidden set starts off, and turning it on
                // passes hidden = false.
                isChecked = fn.id !in hidden
                setOnCheckedChangeListener { _, on -> cfg.setCarHidden(fn.id, !on) }
            })
            listBox.addView(row)
        }
        // Height 0 with weight 1 gives the scroll view only the space left between the header
        // texts and the button row, so Done stays on screen with long lists.
        root.addView(ScrollView(this).apply { addView(listBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; setPadding(0, dp(10), 0, 0)
            addView(Button(this@CarFnActivity).apply { text = "완료"; setOnClickListener { finish() } })
        })
        setContentView(root)
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; at density 2.0,
     * dp(28) gives 56.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
