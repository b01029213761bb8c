package com.torvinor.launcher

import android.app.Presentation
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Display
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 클러스터(계기판) 디스플레이에 띄우는 런처 계기: 속도 타일(cluster) 하나 + 안내 줄 + 음악 줄.
 * 바탕은 clusterBgMode — 0 색(CLUSTER_BGS), 1 사진(clusterBgImage), 2 주행 모드별 사진(modeBgEffective).
 * 사진은 clusterBgDim 만큼 어둡게. 설정은 만들 때 한 번 읽는다(바뀌면 새로 만든다).
 */
class ClusterScreen(ctx: Context, display: Display) : Presentation(ctx, display) {
    private val cfg = DashConfig(ctx)
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.BLACK) }
    val gauge = TileView(context).apply {
        tile = Tile.SPEED; span = 6; cluster = true; modeTheme = true
        analog = cfg.clusterSpeedAnalog; gpsAnalog = cfg.clusterGpsAnalog; rpmAnalog = cfg.clusterRpmAnalog
        torqueAnalog = cfg.clusterTorqueAnalog; tempAnalog = cfg.clusterTempAnalog
        torqueUnit = cfg.torqueUnit; tileStyle = cfg.tileStyle; smoothing = cfg.gaugeSmoothFactor
    }
    private val hudLine = line()
    private val musicLine = line()
    /** 모드별 사진을 마지막으로 고른 주행 모드. */
    private var bgKey: String? = "?"

    init {
        setContentView(FrameLayout(context).apply {
            addView(photo, -1, -1)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(gauge, LinearLayout.LayoutParams(-1, 0, 1f)); addView(hudLine); addView(musicLine)
            }, -1, -1)
        })
        when (cfg.clusterBgMode) {
            0 -> DashConfig.CLUSTER_BGS[cfg.clusterBg].second.let { photo.setBackgroundColor(it); gauge.paletteFor(it) }
            1 -> picture(cfg.clusterBgImage)
        }
        for (l in listOf(hudLine, musicLine)) l.setTextColor(gauge.cInk)
    }

    private fun line() = TextView(context).apply { textSize = 22f; typeface = Style.medium; setPadding(32, 0, 32, 12); visibility = android.view.View.GONE }

    private fun picture(path: String?) {
        photo.setImageBitmap(path?.let { BitmapFactory.decodeFile(it) })
        photo.setColorFilter(Color.argb(cfg.clusterBgDim * 255 / 100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
    }

    private fun lineText(l: TextView, text: String?) { l.text = text; l.visibility = if (text.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE }

    /** 스냅샷마다: 계기, 모드별 바탕, 안내 중이면 다음 회전. */
    fun update(s: VehicleData.Snapshot) {
        val key = cfg.driveModeKey(s.driveMode)
        if (cfg.clusterBgMode == 2 && key != bgKey) { bgKey = key; picture(cfg.modeBgEffective(key)) }
        gauge.update(s)
        val p = Nav.progress
        lineText(hudLine, if (cfg.clusterHud && p != null) p.next?.let { "${Nav.km(p.nextM)} 앞 ${it.text}" } ?: "목적지 부근" else null)
    }

    /** 지금 재생 줄. */
    fun setNow(now: MediaHub.Now?) {
        lineText(musicLine, if (cfg.clusterMusic && now?.title != null) "♪ " + listOfNotNull(now.title, now.artist).joinToString(" · ") else null)
    }
}
