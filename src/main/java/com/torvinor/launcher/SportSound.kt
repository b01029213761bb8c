/*
 * Plays a short engine sound on a thread named sport-sound, but only when DashConfig's sportSound
 * is on. It prefers a user-supplied beetle-sport.wav in the public Music directory and otherwise
 * uses the bundled raw sport_car resource. If either MediaPlayer path throws, it falls back to a
 * 1.4-second sound synthesized into a static AudioTrack. Each player or track releases itself when
 * playback completes.
 */
package com.torvinor.launcher

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Environment
import android.util.Log
import java.io.File
import java.util.Random

/** 스포츠카 엔진음. Music 폴더에 beetle-sport.wav가 있으면 그걸 재생한다. */
object SportSound {
    private const val TAG = "BeetleSport"

    fun play(ctx: Context) {
        if (!DashConfig(ctx).sportSound) return
        // The work runs off the caller's thread because prepare() blocks and synthesis fills
        // 61,740 samples.
        Thread({
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "beetle-sport.wav")
            if (file.isFile) playFile(ctx, file) else playRes(ctx)
        }, "sport-sound").start()
    }

    private fun playRes(ctx: Context) {
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(attrs())
            ctx.resources.openRawResourceFd(R.raw.sport_car).use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            mp.setOnCompletionListener { it.release() }
            mp.prepare(); mp.start()
            Log.w(TAG, "스포츠카 녹음 재생")
        } catch (e: Throwable) {
            Log.w(TAG, "녹음 재생 실패: $e — 합성음으로")
            playSynth(ctx)
        }
    }

    private fun playFile(ctx: Context, f: File) {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(attrs())
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener { it.release() }
            mp.prepare(); mp.start()
            Log.w(TAG, "사용자 사운드 재생: ${f.name}")
        } catch (e: Throwable) {
            mp.release()   // 읽지 못한 파일의 플레이어는 놓는다
            Log.w(TAG, "사용자 사운드 실패: $e — 합성음으로")
            playSynth(ctx)
        }
    }

    private fun attrs() = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

    private fun playSynth(ctx: Context) {
        val rate = 44100
        val dur = 1.4
        // At 44100 Hz, 1.4 s gives 61,740 mono 16-bit samples.
        val n = (rate * dur).toInt()
        val pcm = ShortArray(n)
        val rnd = Random(7)
        var pBase = 0.0; var pExh = 0.0
        for (i in 0 until n) {
            val t = i / rate.toDouble(); val x = t / dur
            // The rpm value rises exponentially from 60 at x=0 to 220 at x=1; at x=0.5 it is
            // 60*sqrt(220/60), about 115.
            val rpm = 60.0 * Math.pow(220.0 / 60.0, x)
            // Phases are accumulated per sample, so a changing frequency never causes a jump; the
            // exhaust phase advances at half the rate.
            pBase += 2 * Math.PI * rpm / rate
            pExh += 2 * Math.PI * (rpm / 2) / rate
            val firing = pBase % (2 * Math.PI)
            // Maps the firing phase from 0..2π to a sawtooth running from -1 to 1.
            val saw = (firing / Math.PI) - 1.0
            val tone = Math.sin(pExh) * 0.5
            // The fixed seed 7 makes every synthesized sound identical, and the noise level grows
            // as x grows.
            val crack = (rnd.nextDouble() - 0.5) * 0.1 * (x + 0.3)
            val s = saw * 0.55 + tone + crack
            // The fade-in reaches about 0.83 after 0.1 s, since 1 - e^-1.8 ≈ 0.835.
            val fade = 1.0 - Math.exp(-t * 18)
            val bump = Math.exp(-Math.pow((x - 0.92) * 3.4, 2.0) * 0.0 - 0.0)
            // 끝부분 12%는 선형으로 줄인다
            val tail = if (x > 0.88) (1.0 - x) / 0.12 else 1.0
            // Example at x=0.94: tail is 0.06/0.12 = 0.5 and the ramp is 0.25+0.75*0.94 = 0.955.
            val env = fade * bump * (0.25 + 0.75 * x) * tail
            val out = s * env
            // The sample is clamped to -1..1 before scaling, so the Short conversion cannot wrap
            // around.
            pcm[i] = ((out * 0.42).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(attrs())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
            track.write(pcm, 0, pcm.size)
            // The marker sits at the last frame, so onMarkerReached releases the track once
            // playback ends.
            track.setNotificationMarkerPosition(pcm.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { runCatching { t?.release() } }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
            Log.w(TAG, "스포츠 사운드(합성) 재생")
        } catch (e: Throwable) { Log.w(TAG, "사운드 실패: $e") }
    }
}
