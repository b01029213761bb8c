package com.torvinor.launcher

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

/** 번들 음성 클립 재생기 — Clips 풀에 있으면 거기서, 아직이면 MediaPlayer 로 한 번 내고 풀에 올린다. */
object SwitchVoice {
    fun prompt(ctx: Context, res: Int) {
        val app = ctx.applicationContext
        if (Clips.play(res, 1f)) return
        Clips.preload(app, listOf(res))
        try {
            MediaPlayer.create(app, res, Clips.ATTRS, 0)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        } catch (t: Throwable) { Log.w("BeetleVoice", "음성 재생 실패: $t") }
    }

    /** 기능을 바꾼 뒤 SwitchVoiceMap 의 "id|상태" 클립. switchFeedback 이 0 이면 조용히. */
    fun feedback(ctx: Context, id: String, state: String) {
        if (DashConfig(ctx).switchFeedback == 0) return
        val res = SwitchVoiceMap.clips["$id|$state"] ?: return
        Log.i("BeetleVoice", "스위치 음성 $id|$state")
        prompt(ctx, res)
    }
}
