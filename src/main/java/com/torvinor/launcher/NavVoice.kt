package com.torvinor.launcher

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 네비 안내 음성.
 *
 * 1순위: TTS 한국어로 "500미터 앞 우회전" 식으로 읽음.
 * TTS 를 쓸 수 없으면 → 2순위: 구간별 녹음 음성(Clips).
 * 그래도 못 나오면 → 3순위: 알림음 1번.
 *
 * 지금 켜져 있는 엔진을 로그로 적어서(probe) 진단할 수 있게 했다.
 * 같은 안내 지점에서 거리 밴드(500/150/턴 지점)마다 한 번씩만 읽는다.
 */
object NavVoice {
    private const val TAG = "BeetleVoice"

    private var tts: TextToSpeech? = null
    /**
     * Written from the engine's init callback and read by say(), so say() sees the result without
     * any other locking.
     */
    @Volatile private var ready = false
    /** probe 의 시험 문구 — 엔진이 아직 준비 중이면 준비되는 대로 읽는다. */
    @Volatile private var pendingProbe: Runnable? = null

    private var spokenFor: String? = null      // 현재 안내(턴) 식별
    private val spoken = HashSet<Int>()        // 그 턴에서 말한 거리 밴드(500/150/40)
    private var lastCamLevel = -1              // 안내 중 이미 경고한 카메라 단계(재접근)

    /** TTS 엔진 준비 + 한국어·내비 안내 오디오 속성으로 고정 */
    fun init(ctx: Context) {
        // Calling init again is a no-op. After shutdown() sets tts to null, the next init builds a
        // fresh engine.
        if (tts != null) return
        // The application context lets the engine outlive whatever screen called init.
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.KOREAN
                // 내비 길안내 용도 + 음성 콘텐츠로
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                Log.w(TAG, "음성 안내 준비됨")
                pendingProbe?.run(); pendingProbe = null
            } else {
                Log.w(TAG, "음성 안내를 쓸 수 없다(TTS status=$status) — 화면 안내만 나간다")
            }
        }
    }

    /**
     * 설치된 음성 엔진·기본 엔진·한국어 지원 여부를 로그로 진단하고,
     * 엔진이 있으면 시험 문구를 읽고 없으면 알림음을 낸다.
     */
    fun probe(ctx: Context) {
        init(ctx)
        // A failing query is treated as zero engines, so probe falls to the beep branch instead of
        // throwing.
        val engines = try { tts?.engines.orEmpty() } catch (_: Throwable) { emptyList() }
        Log.w(TAG, "── 음성 엔진 ${engines.size}개 ──")
        for (e in engines) Log.w(TAG, "   ${e.name}  (${e.label})")
        val defaultPkg = try { tts?.defaultEngine } catch (_: Throwable) { null }
        Log.w(TAG, "기본 엔진: ${defaultPkg ?: "없음"}")
        val kor = try { tts?.isLanguageAvailable(Locale.KOREAN) } catch (_: Throwable) { null }
        Log.w(TAG, "한국어 지원: " + when (kor) {
            TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE,
            TextToSpeech.LANG_COUNTRY_AVAILABLE,
            TextToSpeech.LANG_AVAILABLE -> "✅ 있음($kor)"
            TextToSpeech.LANG_MISSING_DATA -> "❌ 데이터 없음 — 엔진은 있는데 한국어 음성이 안 깔림"
            TextToSpeech.LANG_NOT_SUPPORTED -> "❌ 미지원"
            else -> "판정 불가($kor)"
        })
        if (engines.isEmpty()) {
            Log.w(TAG, "→ 표준 TTS 로는 말할 수 없다. 안내는 화면 + 알림음으로 나간다")
            tone(ctx, 3)
        } else {
            val test = Runnable { tts?.speak("음성 안내 시험입니다. 500미터 앞 우회전", TextToSpeech.QUEUE_FLUSH, null, "probe") }
            if (ready) test.run() else pendingProbe = test
            Log.w(TAG, "→ 소리가 나는지 들어 보세요")
        }
    }

    private fun tone(ctx: Context, times: Int) {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            // Beeps are clamped to 1..3 and start at 0, 180 and 360 ms, each lasting 120 ms.
            for (i in 0 until times.coerceIn(1, 3)) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }, i * 180L)
            }
            // Release waits past the last beep. For times=3 that is 1000 ms, while the last beep
            // ends at 480 ms.
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, times * 200L + 400L)
        } catch (e: Throwable) { Log.w(TAG, "알림음 실패: $e") }
    }

    /** 안내 중단 */
    fun stop() {
        try { tts?.stop() } catch (_: Throwable) {}
        spokenFor = null; spoken.clear(); lastCamLevel = -1
    }

    fun shutdown() {
        try { tts?.shutdown() } catch (_: Throwable) {}
        tts = null; ready = false
    }

    /**
     * 한 번 말한다 (앞서 나가던 안내는 끊고 새 안내를 읽는다).
     * 우선순위: TTS → 녹음 음성(clip) → 알림음.
     */
    private fun say(ctx: Context, text: String, clip: Int? = null) {
        // With voice guidance off nothing plays, not even the beep fallback.
        if (!DashConfig(ctx).navVoice) return
        // TTS is used only if init succeeded and at least one engine is installed. Otherwise the
        // clip, then the beep.
        if (ready && (tts?.engines?.isNotEmpty() == true)) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav")
            Log.w(TAG, "안내: $text")
            return
        }
        // TTS 를 못 쓰면 → 미리 녹음한 음성으로 (모드 음량에 맞춰)
        val vol = when (DashConfig(ctx).modeSoundVolume) {
            0 -> 0.45f
            2 -> 1.0f
            else -> 0.8f
        }
        if (clip != null && Clips.play(clip, vol)) {
            Log.w(TAG, "안내(음원): $text"); return
        }
        Log.w(TAG, "(음원 없음 → 알림음) $text")
        tone(ctx, 1)
    }

    /** 안내 음원 미리 불러 둠(배경 스레드) */
    fun preload(ctx: Context) {
        val app = ctx.applicationContext
        Thread({ Clips.preload(app, NavVoiceMap.ALL) }, "nav-clips").start()
    }

    /** 진행 갱신마다: 500m → 150m → 안내 순서로 한 번씩 읽는다(안내 지점이 바뀌면 다시 시작) */
    fun onProgress(ctx: Context, p: Nav.Progress) {
        val next = p.next
        if (next == null) {
            // 남은 안내가 없을 때 목적지 부근
            if (p.remainM < 60 && spokenFor != "__dest") {
                spokenFor = "__dest"; spoken.clear()
                say(ctx, "목적지 부근입니다", NavVoiceMap.DEST_NEAR)
            }
            return
        }
        val key = "${next.lat},${next.lon}"
        // Turns are identified by coordinates. A new next point clears the bands already spoken.
        if (key != spokenFor) { spokenFor = key; spoken.clear() }

        // 한 번의 진행에서 거리가 건너뛰었어도(예: 780m→120m) 지금 거리의 밴드(150)만 읽는다
        val band = when {
            p.nextM <= 40 -> 40
            p.nextM <= 150 -> 150
            p.nextM <= 500 -> 500
            else -> 0
        }
        // add() returns false for a band already spoken, so each band plays once per turn. Beyond
        // 500 m nothing is said.
        if (band == 0 || !spoken.add(band)) return

        val raw = next.text
        // 턴 지점(40) 음원은 "|0" 으로 등록돼 있다
        val clip = NavVoiceMap.keyOf(raw)?.let { NavVoiceMap.clips["$it|${if (band == 40) 0 else band}"] }
        // 진단: 음원이 매칭됐는지(있음) 여부를 로그로 — 음원이 안 나면 구분이 가게
        Log.w(TAG, "안내 후보: type=${next.type} band=$band 음원=${if (clip != null) "있음" else "없음"} 문구='$raw'")
        val line = when (band) {
            500 -> "500미터 앞 $raw"
            150 -> "잠시 후 $raw"
            else -> raw   // 턴 지점 — "우회전" 처럼 짧게
        }
        say(ctx, line, clip)
    }

    fun arrived(ctx: Context, dest: String) {
        say(ctx, "$dest 에 도착했습니다", NavVoiceMap.ARRIVED)
        // Reset after speaking, so a later route starts with no bands or camera level remembered.
        spokenFor = null; spoken.clear(); lastCamLevel = -1
    }

    /** 단속카메라 안내 중 재접근 음성 — 더 가까워진 단계로 바뀔 때만 */
    fun onCam(ctx: Context, w: SpeedCam.Warn?) {
        // A null warning clears the level, so the next camera approach is announced again from its
        // first level.
        if (w == null) { lastCamLevel = -1; return }
        // Only a higher (closer) level speaks. Repeats or a lower level stay silent.
        if (w.level <= lastCamLevel) return
        lastCamLevel = w.level
        val line = if (w.level == 0) "1키로미터 앞 단속 카메라, 제한 속도 ${w.limit}"
            else "단속 카메라 ${Nav.km(w.distM)} 앞, 제한 속도 ${w.limit}"
        say(ctx, line)
    }
}
