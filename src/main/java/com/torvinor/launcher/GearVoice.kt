package com.torvinor.launcher

import android.content.Context
import android.media.MediaPlayer
import android.os.Environment
import android.util.Log
import java.io.File
import java.util.HashMap

/**
 * 기어 안내 음성 — 기어가 바뀌면 p/r/n/d 녹음을 재생한다.
 * Music 폴더에 같은 이름의 사용자 파일이 있으면 그게 우선.
 */
object GearVoice {

    private const val TAG = "BeetleGear"
    /**
     * Custom-file MediaPlayers use the same audio attributes as the Clips pool.
     */
    private val attrs = Clips.ATTRS
    private var mp: MediaPlayer? = null          // 사용자 교체 파일용만 (기본은 Clips 풀)
    @Volatile private var warmed = false

    // 기본은 Raw 에 내장(Clips 풀로 미리 띄움). 사용자가 Music 폴더에 beetle-gear-<키>.mp3 로 넣으면 그게 우선.
    private val RES = listOf("p" to R.raw.gear_p, "r" to R.raw.gear_r, "n" to R.raw.gear_n, "d" to R.raw.gear_d)
    val CLIPS: List<Int> = RES.map { it.second }
    private val custom = HashMap<String, String>()   // 사용자가 같은 이름으로 교체한 파일

    /** 한 번만: 사용자 교체 파일 확인 + 풀 로드. */
    @Synchronized
    fun warmUp(ctx: Context) {
        if (warmed) return
        // Set before the work runs, so a failed warm-up is not retried.
        warmed = true
        val app = ctx.applicationContext
        runCatching {
            val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            // A key gets a custom path only when that file exists as a regular file.
            for ((k, _) in RES) File(music, "beetle-gear-$k.mp3").takeIf { it.isFile }?.let { custom[k] = it.absolutePath }
            Clips.preload(app, CLIPS)
            Log.w(TAG, "기어 음성 준비 (사용자 파일 ${custom.size}개)")
        }.onFailure { Log.w(TAG, "준비 실패: $it") }
    }

    /**
     * 기어 안내 음성 재생. gear: p=3, r=1, n=0, d=2. 토글(gearVoice)은 요청 때마다 읽는다.
     */
    fun play(ctx: Context, gear: Int?) {
        val g = gear ?: return
        if (!DashConfig(ctx).gearVoice) return
        // Gear codes are p=3, r=1, n=0, d=2. Any other value plays nothing.
        val key = when (g) { 3 -> "p"; 1 -> "r"; 0 -> "n"; 2 -> "d"; else -> return }
        val app = ctx.applicationContext
        // 재생 요청부터 시작까지 걸린 시간 측정
        val t0 = android.os.SystemClock.elapsedRealtime()
        if (!warmed) warmUp(app)                      // 아직 준비 안 됐으면 여기서 풀/파일 확인
        // Volume is 0.7 when modeSoundVolume is 0, otherwise full.
        val gain = if (DashConfig(app).modeSoundVolume == 0) 0.7f else 1f
        // A custom file takes priority and skips the pool.
        custom[key]?.let { playCustom(it, gain, key, t0); return }
        val entry = RES.firstOrNull { it.first == key } ?: return
        if (Clips.play(entry.second, gain)) {
            Log.w(TAG, "기어 음성 $key — ${android.os.SystemClock.elapsedRealtime() - t0}ms")
        } else {
            Log.w(TAG, "아직 안 얹힘 ($key) — 이번은 MediaPlayer 로")
            playOnce(app, key, gain, t0)              // 풀에 아직 안 올라왔으면 MediaPlayer 로 한 번
        }
    }

    /** 사용자 교체 파일 — 경로로 재생하는 독립 MediaPlayer. */
    private fun playCustom(path: String, g: Float, key: String, t0: Long) {
        // prepare() blocks, so the player is built on its own thread.
        // One custom voice at a time: a later request waits until this one is stored, then cuts it off.
        Thread({ synchronized(this) {
            runCatching {
                // Only one custom player is kept; the previous one is cut off first.
                stop()
                val player = MediaPlayer().apply {
                    // A file that cannot be read or prepared releases its player.
                    try { setAudioAttributes(attrs); setDataSource(path); prepare() } catch (t: Throwable) { release(); throw t }
                    setVolume(g, g)
                    // Clears the field only if this is still the current player, so a newer one is
                    // not lost.
                    setOnCompletionListener { it.release(); if (mp === it) mp = null }
                }
                mp = player
                player.start()
                Log.w(TAG, "기어 음성 $key(사용자 파일) — ${android.os.SystemClock.elapsedRealtime() - t0}ms")
            }.onFailure { Log.w(TAG, "기어 안내 실패: $it") }
        } }, "gear-voice").start()
    }

    /** 풀이 아직 안 올라온 호출 한 번용 폴백. */
    private fun playOnce(app: Context, key: String, g: Float, t0: Long) {
        val resId = RES.firstOrNull { it.first == key }?.second ?: return
        Thread({
            runCatching {
                // This local player is never stored in mp, so stop() does not cut it off. A null
                // from create ends the thread silently.
                val mp = MediaPlayer.create(app, resId, attrs, 0) ?: return@Thread
                mp.setVolume(g, g)
                mp.setOnCompletionListener { it.release() }
                mp.start()
                Log.w(TAG, "기어 음성 $key(대비책) — ${android.os.SystemClock.elapsedRealtime() - t0}ms")
            }.onFailure { Log.w(TAG, "기어 안내 실패: $it") }
        }, "gear-voice").start()
    }

    /** 재생 중인 사용자 파일 음성을 끊는다. */
    fun stop() {
        val player = mp
        // The field is cleared before release, so the completion listener's identity check fails
        // for this player.
        mp = null
        if (player != null) {
            try {
                if (player.isPlaying) player.stop()
                player.release()
            } catch (e: Throwable) {
            }
        }
    }
}
