/*
 * Draws a navigation turn icon, centred in the largest square that fits the view. The icon is
 * picked from a Kind, either tinted or, in HUD mode, left in its own colours. Each property setter
 * clears the cached drawable, so onDraw rebuilds it only after kind, hud or tint has changed. The
 * companion maps a numeric guidance type to a Kind, and falls back to keywords in Korean guidance
 * text when the number is unknown.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat

/**
 * 턴 안내 화살표를 벡터 드로어블 아이콘으로 표시.
 * [kind] 에 맞는 아이콘을 [tint] 색으로 채색해 그린다.
 */
class TurnArrow(context: Context) : View(context) {

    /**
     * res is always set. hud defaults to 0, which means there is no HUD variant, and then onDraw
     * uses res even in HUD mode. Several kinds share one HUD icon, for example both BEAR_LEFT and
     * SLIGHT_LEFT use nav_hud_slight_left.
     */
    enum class Kind(val res: Int, val hud: Int = 0) {
        STRAIGHT(R.drawable.nav_dir_straight, R.drawable.nav_hud_straight),
        LEFT(R.drawable.nav_dir_left, R.drawable.nav_hud_turn_left),
        RIGHT(R.drawable.nav_dir_right, R.drawable.nav_hud_turn_right),
        SHARP_LEFT(R.drawable.nav_dir_sharp_left),
        SHARP_RIGHT(R.drawable.nav_dir_sharp_right),
        SLIGHT_LEFT(R.drawable.nav_dir_slight_left, R.drawable.nav_hud_slight_left),
        SLIGHT_RIGHT(R.drawable.nav_dir_slight_right, R.drawable.nav_hud_slight_right),
        BEAR_LEFT(R.drawable.nav_dir_bear_left, R.drawable.nav_hud_slight_left),
        BEAR_RIGHT(R.drawable.nav_dir_bear_right, R.drawable.nav_hud_slight_right),
        UTURN(R.drawable.nav_dir_uturn_left, R.drawable.nav_hud_uturn),
        TURN_AROUND(R.drawable.nav_dir_turn_around, R.drawable.nav_hud_uturn),
        FORK_LEFT(R.drawable.nav_dir_keep_left, R.drawable.nav_hud_keep_left),
        FORK_RIGHT(R.drawable.nav_dir_keep_right, R.drawable.nav_hud_keep_right),
        MERGE_LEFT(R.drawable.nav_dir_merge_left),
        MERGE_RIGHT(R.drawable.nav_dir_merge_right),
        EXIT_LEFT(R.drawable.nav_dir_exit_left),
        EXIT_RIGHT(R.drawable.nav_dir_exit_right),
        RAMP(R.drawable.nav_dir_ramp),
        FORK(R.drawable.nav_dir_fork),
        HIGHWAY(R.drawable.nav_dir_highway),
        ROUNDABOUT(R.drawable.nav_dir_roundabout, R.drawable.nav_hud_roundabout),
        ROUNDABOUT_1(R.drawable.nav_dir_roundabout_1, R.drawable.nav_hud_roundabout),
        ROUNDABOUT_2(R.drawable.nav_dir_roundabout_2, R.drawable.nav_hud_roundabout),
        ROUNDABOUT_3(R.drawable.nav_dir_roundabout_3, R.drawable.nav_hud_roundabout),
        ROUNDABOUT_4(R.drawable.nav_dir_roundabout_4, R.drawable.nav_hud_roundabout),
        VIA(R.drawable.nav_dir_via),
        DEPART(R.drawable.nav_dir_depart),
        ARRIVE(R.drawable.nav_dir_arrive),
        DESTINATION(R.drawable.nav_dir_destination),
        TOLL(R.drawable.nav_poi_toll),
        TUNNEL(R.drawable.nav_poi_tunnel),
        FERRY(R.drawable.nav_dir_ferry),
    }

    /**
     * Assigning an equal value does nothing. Any real change drops the cached icon so the next
     * draw reloads and re-colours it.
     */
    var kind: Kind = Kind.STRAIGHT
        set(v) { if (field != v) { field = v; icon = null; invalidate() } }

    /**
     * HUD 렌더. 켜면 Kind.hud 아이콘(있을 때)을 원본 색 그대로 쓰고,
     * tint 적용 없음.
     */
    var hud: Boolean = false
        set(v) { if (field != v) { field = v; icon = null; invalidate() } }

    /** 아이콘 채색 색. */
    var tint: Int = Style.accent
        set(v) { if (field != v) { field = v; icon = null; invalidate() } }

    /**
     * Holds the drawable already coloured for the current kind, hud and tint; null means it must
     * be rebuilt.
     */
    private var icon: Drawable? = null

    override fun onDraw(c: Canvas) {
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        // HUD mode needs both the flag and a HUD icon, so hud = true with SHARP_LEFT still draws
        // nav_dir_sharp_left, tinted.
        val hudMode = hud && kind.hud != 0
        val resId = if (hudMode) kind.hud else kind.res
        // mutate gives this view its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource. If loading fails, nothing is drawn and the
        // cache stays null, so the next draw tries again.
        val d = icon ?: ContextCompat.getDrawable(context, resId)
            ?.mutate()?.also {
                if (hudMode) it.setTintList(null)   // 원본 색
                else it.setTint(tint)
                icon = it
            } ?: return
        // 짧은 변 기준 정사각을 중앙에
        val s = minOf(w, h)
        // For a 300x200 view, s = 200, l = 50 and t = 0, so the icon fills x 50..250 and y 0..200.
        val l = (w - s) / 2
        val t = (h - s) / 2
        d.setBounds(l, t, l + s, t + s)
        d.draw(c)
    }

    companion object {
        /**
         * 안내 타입 번호 → [Kind].
         * 알 수 없는 타입이면 null.
         */
        fun ofType(type: Int): Kind? = when {
            // 18~29: 시계 방향(1~11시, 그 외 직진)
            type in 18..29 -> clock(type - 17)
            // 70~81: 로터리
            type in 70..81 -> when (type - 69) {
                // Here the offset is type - 69, for example type 76 gives 7, which is
                // ROUNDABOUT_3. Offsets 4, 5 and 6 fall through to plain ROUNDABOUT.
                1, 2, 3 -> Kind.ROUNDABOUT_1
                7, 8, 9 -> Kind.ROUNDABOUT_3
                10, 11 -> Kind.ROUNDABOUT_4
                12 -> Kind.ROUNDABOUT_2
                else -> Kind.ROUNDABOUT
            }
            else -> when (type) {
                // Types not listed here return null, which makes pick fall back to the guidance
                // text.
                0 -> Kind.STRAIGHT
                1 -> Kind.LEFT
                2 -> Kind.RIGHT
                3 -> Kind.UTURN
                61 -> Kind.FERRY
                62 -> Kind.FERRY
                100 -> Kind.DEPART
                101 -> Kind.ARRIVE
                // 분기/램프
                5 -> Kind.FORK_LEFT
                6 -> Kind.FORK_RIGHT
                7, 9 -> Kind.EXIT_RIGHT
                8 -> Kind.EXIT_LEFT
                10 -> Kind.RAMP
                11 -> Kind.MERGE_LEFT
                12 -> Kind.MERGE_RIGHT
                14 -> Kind.RAMP
                15 -> Kind.TUNNEL
                16, 17 -> Kind.FORK
                42, 44 -> Kind.EXIT_RIGHT
                43 -> Kind.EXIT_LEFT
                45, 47 -> Kind.MERGE_RIGHT
                46 -> Kind.MERGE_LEFT
                48 -> Kind.MERGE_LEFT
                49 -> Kind.MERGE_RIGHT
                82 -> Kind.BEAR_LEFT
                83 -> Kind.BEAR_RIGHT
                84, 85 -> Kind.TOLL
                else -> null
            }
        }

        /**
         * Receives an offset of 1..12; type 20 gives 3, which is RIGHT, and type 29 gives 12,
         * which is STRAIGHT.
         */
        private fun clock(h: Int): Kind = when (h) {
            1, 2 -> Kind.SLIGHT_RIGHT
            3 -> Kind.RIGHT
            4, 5 -> Kind.SHARP_RIGHT
            6 -> Kind.TURN_AROUND
            7, 8 -> Kind.SHARP_LEFT
            9 -> Kind.LEFT
            10, 11 -> Kind.SLIGHT_LEFT
            else -> Kind.STRAIGHT
        }

        /**
         * 안내 종류(type) 우선, [ofType] 이 null 일 때만 한글 텍스트 키워드
         * 로 폴백.
         */
        fun pick(type: Int, text: String?): Kind = ofType(type) ?: of(text)

        /**
         * 한글 안내 텍스트에서 모양을 뽑는다. 텍스트가 null 이거나
         * 키워드가 없으면 직진.
         */
        fun of(text: String?): Kind {
            val t = text ?: return Kind.STRAIGHT
            // Branches are tested in order and the first match wins, so text that has both 회차 and
            // 유턴 gives TURN_AROUND. A phrase with 진출 becomes an exit even if it also contains 좌회전.
            return when {
                t.contains("회차") -> Kind.TURN_AROUND
                t.contains("유턴") || t.contains("U턴") -> Kind.UTURN
                t.contains("회전교차로") || t.contains("로터리") -> Kind.ROUNDABOUT
                t.contains("경유") -> Kind.VIA
                t.contains("출발") -> Kind.DEPART
                t.contains("도착") || t.contains("목적지") -> Kind.ARRIVE
                t.contains("진출") || t.contains("나가") ->
                    if (t.contains("좌")) Kind.EXIT_LEFT else Kind.EXIT_RIGHT
                t.contains("합류") ->
                    if (t.contains("좌")) Kind.MERGE_LEFT else Kind.MERGE_RIGHT
                t.contains("램프") || t.contains("진입로") -> Kind.RAMP
                t.contains("고속도로") || t.contains("고속화") -> Kind.HIGHWAY
                t.contains("갈림") -> Kind.FORK
                t.contains("좌회전") -> Kind.LEFT
                t.contains("우회전") -> Kind.RIGHT
                // Reached only when no turn, exit, merge, ramp, highway or fork keyword matched
                // earlier.
                t.contains("좌측") || t.contains("왼쪽") -> Kind.FORK_LEFT
                t.contains("우측") || t.contains("오른쪽") -> Kind.FORK_RIGHT
                else -> Kind.STRAIGHT
            }
        }
    }
}
