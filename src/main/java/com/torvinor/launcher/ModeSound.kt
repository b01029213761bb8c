package com.torvinor.launcher

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Environment
import android.util.Log
import java.io.File

/** 드라이브 모드 음성 안내: eco·sport·winter·normal. */
object ModeSound {
    private const val TAG = "BeetleMode"

    // 모드별 안내 클립([eco, sport, winter, normal] 순서).
    val CLIPS =
        listOf(
            R.raw.mode_eco,
            R.raw.mode_sport,
            R.raw.mode_winter,
            R.raw.mode_normal,
        )

    /**
     * Unknown keys fall back to the normal clip.
     */
    private fun resOf(modeKey: String): Int =
        when (modeKey) {
            "eco" -> R.raw.mode_eco
            "sport" -> R.raw.mode_sport
            "winter" -> R.raw.mode_winter
            else -> R.raw.mode_normal
        }

    private var mp: MediaPlayer? = null

    fun play(
        ctx: Context,
        modeKey: String?,
    ) {
        if (modeKey == null) return
        if (!DashConfig(ctx).modeSound) return // 사용자가 모드 효과음 끔
        val app = ctx.applicationContext
        // 사용자 파일이 없으면 Clips 우선, 재생하지 못하면 MediaPlayer 폴백.
        if (!hasCustom(modeKey)) {
            val mode = DashConfig(app).modeSoundVolume // 0=작게, 1=보통, 2=크게+음악 덕킹
            // '작게'는 0.7, 그 외는 1.0.
            val vol = if (mode == 0) 0.7f else 1.0f
            if (mode == 2) {
                duck(app)
            } // '크게'면 음악을 저음량으로(재생 끝나면 복구)
            if (Clips.play(resOf(modeKey), vol) { restore(app) }) {
                Log.w(TAG, "모드 안내: $modeKey")
                return
            }
            // Clips did not play, so the volume is restored before the MediaPlayer path, which may
            // duck again.
            restore(app) // 폴백으로 가니 음악은 원래대로
        }
        // One announcement at a time: a later one waits until this one is stored, then cuts it off.
        Thread(
            { synchronized(this) {
                // 사용자 모드 음성 파일 — 있으면 우선(없으면 기본 클립). 공개 Music/beetle-<modeKey>.mp3 (modeKey=normal·eco·sport·winter 그대로).
                // 확장자는 MP3만.
                val custom = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "beetle-$modeKey.mp3")
                val res = resOf(modeKey)
                // 미디어 용도(USAGE_MEDIA)의 음성(CONTENT_TYPE_SPEECH)으로 재생.
                val attrs =
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                try {
                    // Any announcement still playing is released before the new one starts.
                    stop()
                    val m: MediaPlayer
                    if (custom.isFile) {
                        m = MediaPlayer()
                        try {
                            m.setAudioAttributes(attrs)
                            m.setDataSource(custom.absolutePath)
                            m.prepare()
                        } catch (t: Throwable) { m.release(); throw t }   // 읽지 못한 파일의 플레이어는 놓는다
                    } else {
                        m = MediaPlayer.create(app, res, attrs, 0) ?: return@Thread
                    }
                    val mode = DashConfig(app).modeSoundVolume
                    val vol = if (mode == 0) 0.7f else 1.0f
                    m.setVolume(vol, vol)
                    if (mode == 2) duck(app)
                    m.setOnCompletionListener {
                        it.release()
                        // mp is cleared only if it still holds this player, since a later play may
                        // already have replaced it.
                        if (mp === it) mp = null
                        restore(app)
                    }
                    mp = m
                    m.start()
                    Log.w(TAG, "모드 안내: $modeKey" + (if (custom.isFile) " (사용자 파일)" else ""))
                } catch (t: Throwable) {
                    Log.w(TAG, "모드 안내 실패: $t")
                    restore(app)
                }
            } },
            "mode-sound",
        ).start()
    }

    /** 사용자 모드 음성 mp3 존재 여부(Clips 우회 판단). 공개 Music/ 루트. */
    private fun hasCustom(modeKey: String): Boolean =
        try {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "beetle-$modeKey.mp3").isFile
        } catch (_: Throwable) {
            false
        }

    fun stop() {
        // mp is set to null before release, so the completion check above never matches a released
        // player.
        val prev = mp
        mp = null
        prev?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (_: Throwable) {}
        }
    }

    // '음악 덕킹' — 안내음 동안 STREAM_MUSIC 음량을 잠깐 낮춘다 → 안내가 묻히지 않게.
    // 재생 끝나면 복구.
    private var duckedFrom: Int? = null

    private fun duck(ctx: Context) {
        val am = (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return
        try {
            val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val low = (cur * 0.35f).toInt().coerceAtLeast(1) // 38→13
            // The duckedFrom == null check keeps a second duck from saving the already lowered
            // volume as the one to restore. cur > low skips ducking at volume 1 or 0. Example: 38
            // × 0.35 = 13.3, so the volume drops to 13.
            if (duckedFrom == null && cur > low) {
                duckedFrom = cur
                am.setStreamVolume(AudioManager.STREAM_MUSIC, low, 0)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "덕킹 실패: $t")
        }
    }

    private fun restore(ctx: Context) {
        // duckedFrom is cleared before the volume is set, so a second restore (from the completion
        // listener or a catch) does nothing.
        val from = duckedFrom ?: return
        duckedFrom = null
        val am = (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, from, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "볼륨 복구 실패: $t")
        }
    }
}
