package com.torvinor.launcher

import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Gives the host's MediaPlayer the media info of every stream address of stubs/streams.json, so they prepare and play. */
object Streams {
    fun register() {
        val d = JSONObject(local.Web.data("streams.json"))
        val urls = d.getJSONObject("radio").let { r -> r.keys().asSequence().map { r.getJSONObject(it).getString("stream") }.toList() } +
            listOf("kbs", "naver", "direct").flatMap { k -> d.getJSONObject(k).let { o -> o.keys().asSequence().map { o.getString(it) }.toList() } } +
            d.getString("mbn")
        for (u in urls) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
    }
}
