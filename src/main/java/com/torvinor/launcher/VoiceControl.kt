/*
 * Records microphone audio or takes a typed command, sends it to the Gemini generateContent
 * endpoint together with the list of controls and an optional vehicle state, and hands back the
 * chosen action ids plus a reply text. start opens the first working audio source, lowers music
 * volume, and runs a thread that appends little-endian 16-bit PCM to a shared buffer. A call to
 * start must be followed by stopAndSend or cancel, and both end in cleanup, which releases the
 * recorder and restores the volume. stopAndSend wraps the bytes as WAV and posts the request on a
 * single-thread executor, delivering the result through the main-thread handler. micProbe stores
 * the loudest source for later recordings, and listModels fetches model names for the settings
 * screen.
 */
package com.torvinor.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 손가락으로 누르는 대신 말로 조작한다.
 *
 * 녹음한 음성(또는 글로 받은 명령)을 제미나이에 한 번 보내 actions 를 받아 돌려준다.
 * 키는 설정(DashConfig)에 저장된 것을 쓴다.
 */
object VoiceControl {

    private const val TAG = "BeetleVoice"
    /**
     * Sample rate in Hz for the recorder and the WAV header. One second of 16-bit mono audio at
     * this rate is RATE * 2 = 32000 bytes, which the buffer sizes and the half-second minimum in
     * stopAndSend are built on.
     */
    private const val RATE = 16000

    /**
     * Shared by start, the recording thread, stopAndSend, cancel and cleanup, and set back to null
     * by cleanup.
     */
    private var audioRecord: AudioRecord? = null
    private var recThread: Thread? = null
    /**
     * Written by the recording thread, and read or dropped by the other methods, only inside
     * synchronized(this) on this object.
     */
    private var pcm: ByteArrayOutputStream? = null
    /**
     * Volatile so the recording thread's loop sees the false written by stopAndSend, cancel or
     * cleanup and exits. Only this object can set it.
     */
    @Volatile var recording = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so audio requests and model-list requests run one after another.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Reads the key from DashConfig on every call, so a key changed in settings applies at once.
     * available is true only for a non-blank key.
     */
    fun apiKey(ctx: Context): String = DashConfig(ctx).geminiKey
    fun available(ctx: Context): Boolean = apiKey(ctx).isNotBlank()

    /**
     * 마이크 진단.
     * ① RECORD_AUDIO 가 실제로 있는지 ② 입력 장치가 뭐가 있는지 ③ 각 소스가
     * 실제로 소리(최대 진폭)를 주는지 본다. 소리가 가장 크게 들어온 소스를 기억한다.
     */
    fun micProbe(ctx: Context) {
        val L = "BeetleMic"
        val hasPerm = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        Log.w(L, "── 마이크 진단 ── RECORD_AUDIO: " + if (hasPerm) "✅ 있음" else "❌ 없음(이것부터다)")
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
        val devs = am?.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS)
            ?.joinToString { "${it.productName}(type=${it.type})" } ?: "조회 실패"
        Log.w(L, "입력 장치: $devs")
        // Returns after logging the devices, so no AudioRecord is built without the permission.
        if (!hasPerm) {
            Log.w(L, "→ 권한이 없다. 설정 ③(완전 자동화)로 받아라")
            return
        }

        // getMinBufferSize can return a negative error code. Coercing to at least RATE and then
        // doubling gives at least 32000 bytes, one second of audio, whatever the device reports.
        val minBuf = (AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
            .coerceAtLeast(RATE) * 2
        var bestSrc = -1
        var bestPeak = 0
        // Each source gets its own recorder, which is opened, read for about 600 ms and released
        // before the next one is tried.
        for (s in SOURCES) {
            val r: AudioRecord = try {
                AudioRecord(s, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf)
            } catch (e: Throwable) { Log.w(L, "  소스 $s: ❌ $e"); continue }
            // The finally release runs on every path, including the continue branches that already
            // released, and runCatching absorbs the second release.
            try {
                if (r.state != AudioRecord.STATE_INITIALIZED) { Log.w(L, "  소스 $s: ❌ 초기화 실패"); r.release(); continue }
                r.startRecording()
                if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    Log.w(L, "  소스 $s: ❌ 녹음 거부")
                    r.stop(); r.release(); continue
                }
                // 1600 samples are 100 ms at 16 kHz, so the 600 ms deadline allows about six
                // reads.
                val buf = ShortArray(1600) // 100ms×6회 = 600ms
                val deadline = System.currentTimeMillis() + 600
                var peak = 0
                var total = 0
                while (System.currentTimeMillis() < deadline) {
                    val n = r.read(buf, 0, buf.size)
                    // A read that returns zero or a negative error code ends sampling for this
                    // source early.
                    if (n <= 0) break
                    total += n
                    // The peak is the largest absolute sample. The Short is widened to Int before
                    // abs, so -32768 gives 32768.
                    for (i in 0 until n) { val a = kotlin.math.abs(buf[i].toInt()); if (a > peak) peak = a }
                }
                r.stop()
                Log.w(L, "  소스 $s: ✅ 열림 — 샘플 $total, 최대 진폭 $peak " +
                    if (peak < 50) "(거의 무음 — 점유 중이거나 차단)" else "(소리 들어옴)")
                // The comparison is strictly greater, so on a tie the earlier source in SOURCES
                // keeps its place.
                if (peak > bestPeak) { bestPeak = peak; bestSrc = s }
            } catch (e: Throwable) {
                Log.w(L, "  소스 $s: ❌ $e")
            } finally { runCatching { r.release() } }
        }
        // A source is stored only if its peak reached 50. Peaks of 12 and 40 store nothing, while
        // a peak of 300 saves that source as micSource, which openRecord then tries first.
        if (bestSrc >= 0 && bestPeak >= 50) {
            DashConfig(ctx).micSource = bestSrc
            Log.w(L, "── 끝 — 소스 $bestSrc 로 정했다(최대 진폭 $bestPeak). 다음 녹음부터 이걸 먼저 쓴다 ──")
        } else {
            Log.w(L, "── 끝 — 소리가 들어온 소스가 없다. 마이크를 다른 앱이 잡고 있는지 보라 ──")
        }
    }

    // 덕킹 전 음악 볼륨(복구용)
    private var duckedFrom: Int? = null
    // 시도할 마이크 소스 순서
    private val SOURCES = intArrayOf(
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.UNPROCESSED,
        MediaRecorder.AudioSource.DEFAULT,
    )

    /**
     * Returns null only when every source throws, fails to initialize or gives silence. A returned
     * recorder has already been started and stopped once by alive.
     */
    @SuppressLint("MissingPermission") // 권한은 start 에서 확인한다
    private fun openRecord(ctx: Context, minBuf: Int): Pair<AudioRecord, Int>? {
        // 지난번에 성공한 소스를 맨 앞에 둔다
        val cfg = DashConfig(ctx)
        // distinct drops the repeated entry. If micSource equals VOICE_RECOGNITION, the order is
        // VOICE_RECOGNITION, MIC, VOICE_COMMUNICATION, UNPROCESSED, DEFAULT.
        val order = (intArrayOf(cfg.micSource) + SOURCES).distinct()
        for (src in order) {
            val r = try {
                AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf)
            } catch (e: Throwable) { null }
            if (r == null) continue
            // Recorders that failed to initialize are released here, so each failed attempt frees
            // its native resources.
            if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); continue }
            // 채널이 살아있는지 실제로 읽어 본다. 죽었으면 버린다.
            if (alive(r)) return r to src
            Log.w(TAG, "소스 $src: 열렸지만 소리가 전혀 없다 — 다음 소스로")
            runCatching { r.stop() }
            r.release()
        }
        return null
    }

    /** 200ms 만 읽어 보고 0이 아닌 샘플이 하나라도 있으면 산 것 */
    private fun alive(r: AudioRecord): Boolean = try {
        // Reads 800-sample chunks (50 ms each) for up to 200 ms and stops at the first non-zero
        // sample. All-zero reads, a read error or an exception give false.
        r.startRecording()
        val buf = ShortArray(800)
        var nonZero = false
        val deadline = System.currentTimeMillis() + 200
        while (System.currentTimeMillis() < deadline) {
            val n = r.read(buf, 0, buf.size)
            if (n <= 0) break
            // This break only leaves the for loop, so the check on the next line is needed to
            // leave the while loop as well.
            for (i in 0 until n) if (buf[i].toInt() != 0) { nonZero = true; break }
            if (nonZero) break
        }
        runCatching { r.stop() }
        nonZero
    } catch (e: Throwable) { false }

    @SuppressLint("MissingPermission") // RECORD_AUDIO 는 아래에서 확인한다
    fun start(ctx: Context): Boolean {
        // Returns true while already recording without opening anything, so a second call does not
        // open a second recorder.
        if (recording) return true

        // 권한 사전 확인
        if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "녹음 시작 실패: RECORD_AUDIO 권한 없음 (설정 ③ 으로 받는다)")
            return false
        }

        // Same sizing as micProbe: at least 32000 bytes.
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(RATE) * 2
        val opened = openRecord(ctx, minBuf) ?: run {
            Log.w(TAG, "녹음 시작 실패: 어떤 소스로도 마이크가 안 열린다")
            return false
        }
        val (r, src) = opened
        return try {
            // startRecording is needed again because alive stopped the recorder after its test
            // read.
            r.startRecording()
            if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.w(TAG, "녹음 거부(state=${r.recordingState}) — 다른 앱이 마이크를 점유 중일 수 있다")
                r.release(); return false
            }
            // 녹음이 확정된 뒤에 음악을 낮춘다
            duckMusic(ctx)
            // Volume is lowered only after the recording state is confirmed, so a refused start
            // does not leave music lowered. cleanup undoes it later through restoreMusic.
            audioRecord = r
            // The initial capacity is RATE * 2 * 2 = 64000 bytes, or two seconds of audio. The
            // stream grows past this as needed.
            pcm = ByteArrayOutputStream(RATE * 2 * 2)
            recording = true
            // Remembers the source that worked, so the next openRecord tries it first.
            DashConfig(ctx).micSource = src
            recThread = Thread({
                // 1600 samples per read, or 100 ms. buf is twice as long because each sample
                // becomes two bytes.
                val a = ShortArray(1600); val buf = ByteArray(a.size * 2)
                while (recording) {
                    // An exception from read becomes -1, so the loop ends the same way as on a
                    // read error.
                    val n = try { r.read(a, 0, a.size) } catch (e: Throwable) { -1 }
                    if (n <= 0) break
                    // Each sample is written little-endian, low byte first, as WAV expects. A
                    // sample of 258 (0x0102) becomes bytes 0x02, 0x01, and -2 becomes 0xFE, 0xFF.
                    for (i in 0 until n) { buf[i * 2] = (a[i].toInt() and 0xff).toByte(); buf[i * 2 + 1] = (a[i].toInt() shr 8 and 0xff).toByte() }
                    // Inside this lambda, this is the VoiceControl object, the same lock that
                    // stopAndSend and cleanup use. If cleanup has already set pcm to null, the
                    // write is skipped.
                    synchronized(this) { pcm?.write(buf, 0, n * 2) }
                }
            }, "voice-rec").apply { start() }
            Log.w(TAG, "녹음 시작 — 소스 $src")
            true
        } catch (t: Throwable) {
            // Any failure after opening releases the recorder and runs cleanup, which resets the
            // flags and restores any volume already lowered.
            Log.w(TAG, "녹음 시작 실패: $t"); runCatching { r.release() }; cleanup(ctx); false
        }
    }

    /**
     * Lowers music to the value of to (default 0) only when no volume is saved yet and the current
     * level is higher. At volume 9 it saves 9 and sets 0. A second call, or a level already at 0,
     * changes nothing, so the saved value is never overwritten by the lowered one.
     */
    private fun duckMusic(ctx: Context, to: Int = 0) {
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return
        try {
            val cur = a.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
            if (duckedFrom == null && cur > to) {
                duckedFrom = cur
                a.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, to, 0)
            }
        } catch (t: Throwable) { Log.w(TAG, "덕킹 실패: $t") }
    }
    private fun restoreMusic(ctx: Context) {
        // duckedFrom is cleared before the volume is set, so the restore happens at most once even
        // if it fails. A saved 9 sets the stream back to 9.
        val v = duckedFrom ?: return; duckedFrom = null
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return
        runCatching { a.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, v, 0) }
            .onFailure { Log.w(TAG, "볼륨 복구 실패: $it") }
    }

    /**
     * Prepends a 44-byte RIFF/WAVE header: PCM format 1, one channel, 16000 Hz, byte rate 32000,
     * block align 2, 16 bits. For 32000 data bytes the RIFF size field is 36 + 32000 = 32036, and
     * all fields are little-endian.
     */
    private fun wav(d: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(d.size + 44)
        fun s(x: String) = o.write(x.toByteArray())
        fun i32(v: Int) { o.write(v and 255); o.write(v shr 8 and 255); o.write(v shr 16 and 255); o.write(v shr 24 and 255) }
        fun i16(v: Int) { o.write(v and 255); o.write(v shr 8 and 255) }
        s("RIFF"); i32(36 + d.size); s("WAVE"); s("fmt "); i32(16); i16(1); i16(1)
        i32(RATE); i32(RATE * 2); i16(2); i16(16); s("data"); i32(d.size); o.write(d)
        return o.toByteArray()
    }

    /** 녹음을 멈추고 제미나이에 보낸다. 제미나이 결과는 메인 스레드로 돌아온다. */
    fun stopAndSend(ctx: Context, controls: List<Pair<String, String>>, state: String = "", onResult: (List<String>, String?, String?) -> Unit) {
        // Reports the error on the caller's thread. The early failures below also call onResult
        // directly; only the network result goes through mainHandler.
        if (!recording) { onResult(emptyList(), null, "녹음 중이 아님"); return }
        // Clearing the flag ends the recording loop, and the join waits up to 500 ms for its last
        // write before the bytes are taken.
        recording = false
        runCatching { recThread?.join(500) }
        runCatching { audioRecord?.stop() }.onFailure { Log.w(TAG, "stop 실패: $it") }
        // 녹음 스레드가 쌓은 바이트를 꺼낸다
        val data = synchronized(this) { pcm?.toByteArray() } ?: ByteArray(0)
        // cleanup runs before the length and key checks, so from here on every path releases the
        // recorder and restores the volume.
        cleanup(ctx)
        // RATE * 2 / 2 = 16000 bytes, or half a second of audio. Anything shorter is rejected
        // without sending a request.
        if (data.size < RATE * 2 / 2) { onResult(emptyList(), null, "녹음이 너무 짧습니다"); return }
        val key = apiKey(ctx)
        if (key.isBlank()) { onResult(emptyList(), null, "제미나이 키 없음"); return }
        ioExecutor.execute {
            // The model name is read on the worker thread. Any exception from ask, including HTTP
            // and JSON errors, becomes a failed Result.
            val res = runCatching { ask(key, DashConfig(ctx).geminiModel, wav(data), controls, state) }
            res.onFailure { Log.w(TAG, "제미나이 실패: $it") }
            mainHandler.post {
                // Success passes the actions and the say text with a null error. Failure passes an
                // empty list and the exception message.
                res.fold({ (act, say) -> onResult(act, say, null) },
                         { onResult(emptyList(), null, it.message ?: "제미나이 오류") })
            }
        }
    }

    /** 녹음을 보내지 않고 버린다. */
    fun cancel(ctx: Context) {
        // Same teardown as stopAndSend, but it neither joins the thread nor reads the buffer, and
        // it makes no callback.
        recording = false
        runCatching { audioRecord?.stop() }
        cleanup(ctx)
    }

    /** 설정에서 고를 수 있게 내 키로 실제 쓸 수 있는 모델 목록을 받아온다. */
    fun listModels(ctx: Context, onResult: (List<String>, String?) -> Unit) {
        val key = apiKey(ctx)
        if (key.isBlank()) { onResult(emptyList(), "제미나이 키 없음"); return }
        ioExecutor.execute {
            val res = runCatching {
                // The key is sent in the query string. The request is a GET with an 8 s connect
                // timeout and a 15 s read timeout.
                val conn = (URL("https://generativelanguage.googleapis.com/v1beta/models?key=$key")
                    .openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 15000 }
                // Any status outside 2xx becomes an IOException, which is delivered as the error
                // string.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val arr = j.optJSONArray("models") ?: JSONArray()
                val out = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    val gen = m.optJSONArray("supportedGenerationMethods")
                    // generateContent 가 안 되면 우리가 쓸 일이 없다(임베딩·이미지 생성 등)
                    val ok = gen == null || (0 until gen.length()).any { gen.getString(it) == "generateContent" }
                    if (!ok) continue
                    // Strips the models/ prefix so the name fits the models/$model:generateContent
                    // path that ask and askText build.
                    val name = m.optString("name").removePrefix("models/")
                    // 이름으로 이미지·TTS·임베딩 모델을 거른다
                    if (name.isBlank() || name.contains("image") || name.contains("tts") || name.contains("embedding")) continue
                    out.add(name)
                }
                out
            }
            res.onSuccess { Log.w(TAG, "모델 ${it.size}개") }
            res.onFailure { Log.w(TAG, "모델 목록 실패: $it") }
            // Names are sorted alphabetically before they are delivered on the main thread.
            mainHandler.post { res.fold({ onResult(it.sorted(), null) }, { onResult(emptyList(), it.message ?: "조회 실패") }) }
        }
    }

    /**
     * Also handles a partial start: each release is wrapped, pcm is dropped under the lock,
     * recording is forced to false, and the lowered volume is restored.
     */
    private fun cleanup(ctx: Context) {
        runCatching { audioRecord?.release() }
        audioRecord = null; recThread = null
        synchronized(this) { pcm = null }
        recording = false
        restoreMusic(ctx)
    }

    /** 말 대신 글로 받은 명령을 같은 두뇌(제미나이)에 넘긴다. */
    fun sendText(ctx: Context, text: String, controls: List<Pair<String, String>>, state: String = "", onResult: (List<String>, String?, String?) -> Unit) {
        // Needs no recording and uses its own daemon thread instead of ioExecutor, so a typed
        // command does not wait behind a pending audio request.
        val cfg = DashConfig(ctx)
        val key = cfg.geminiKey
        if (key.isBlank()) { onResult(emptyList(), null, "API 키가 없습니다"); return }
        val model = cfg.geminiModel
        Thread {
            val res = runCatching { askText(key, model, text, controls, state) }
            res.onFailure { Log.w(TAG, "글 명령 실패: $it") }
            // Infix to is left-associative, so success becomes ((actions, say), null) and failure
            // becomes ((emptyList, null), message). out is therefore always the actions/say pair,
            // and err is the error.
            val (out, err) = res.fold({ it to null }, { emptyList<String>() to null to (it.message ?: "오류") })
            Handler(Looper.getMainLooper()).post { onResult(out.first, out.second, err) }
        }.apply { isDaemon = true }.start()
    }

    /**
     * spoken picks the voice or the text opening sentence. When said is given, it is appended last
     * as the user command, after the optional state block.
     */
    private fun prompt(controls: List<Pair<String, String>>, state: String, spoken: Boolean, said: String?): String {
        // Each control becomes one line in the form "- id : desc", with the id the model is asked
        // to return.
        val listing = controls.joinToString("\n") { (id, desc) -> "- $id : $desc" }
        val how = if (spoken)
            "너는 자동차 헤드유닛의 음성 비서다. 사용자의 한국어 음성 명령을 듣고, 아래 '실행 가능한 제어' 중에서"
        else
            "너는 자동차 헤드유닛의 비서다. 사용자가 글로 적은 한국어 명령을 읽고, 아래 '실행 가능한 제어' 중에서"
        val heard = if (said != null) "\n\n사용자 명령: $said" else ""
        // The state block is added only when state is non-blank. It tells the model to answer
        // questions from these values with empty actions.
        val now = if (state.isBlank()) "" else """

            ★지금 차 상태★ 아래 값으로 **질문에 답할 수 있다**. 이럴 땐 actions 를 비우고 say 로만 답하라.
              $state
              "배터리 얼마 남았어" → {"actions":[],"say":"62 퍼센트, 310 킬로미터 갈 수 있습니다"}
              "얼마나 더 가야 돼"  → 안내 중이면 남은 거리와 도착 시각으로 답하라
              여기 없는 값을 물으면 **지어내지 말고** 모른다고 답하라
        """.trimIndent()
        // The rules ask for :on, :off or a step number after toggle ids, because those switches
        // advance one step per press. They also allow music:, radio:, nav:, media:, vol:, page:,
        // app: and navcmd: ids outside the listing, and require a JSON reply with actions, say and
        // reply.
        return how + "\n" + """
            의도에 맞는 것을 골라라. 목록에 없는 요청이면 actions 를 비우고 say 로 안 된다고 짧게 답하라.
            ★중요★ 이 차의 스위치는 대부분 **누를 때마다 다음 단계로 넘어간다**(끄기→1단→2단→…).
            그래서 "꺼줘" 와 "켜줘" 를 같은 id 로만 주면 끄라고 해도 켜진다(실제로 통풍이 그랬다).
            그러니 **끄라는 뜻이면 id 뒤에 :off, 켜라는 뜻이면 :on** 을 붙여라. 단계를 말하면 :2 처럼 숫자.
              "통풍 켜줘"  → "seatVentDriver:on"
              "통풍 꺼줘"  → "seatVentDriver:off"
              "통풍 2단"   → "seatVentDriver:2"
            그냥 누르기만 하면 될 때는 id 만 준다.
            ★사람은 화면에 적힌 이름 그대로 말하지 않는다★ 아래를 감안해서 골라라.
              · 줄여 말한다 — "운전석 통풍 시트" 를 그냥 "통풍 켜" 라고 한다
              · 목록의 "이렇게도 말한다:" 에 적힌 말들도 같은 기능이다
              · **자리를 안 밝히면 운전석**이다. "통풍 켜" = 운전석 통풍.
                "조수석/옆자리/동승석" 이라고 해야 조수석이다
              · 느낌으로 말하기도 한다 — "더워" 는 최대 냉방이나 통풍, "추워" 는 열선,
                "앞이 뿌예" 는 앞유리 성에, "손 시려" 는 핸들 열선이다
              · 여러 개를 한 번에 시키면 actions 에 여러 개를 담아라
                ("추워" → 열선과 핸들 열선을 같이 켜도 된다)
              · 정말 모르겠으면 actions 를 비우고 say 로 되물어라. 엉뚱한 것을 켜는 것보다 낫다

            차 제어가 아닌 것 셋도 할 수 있다. 이때는 아래 목록에 없는 id 를 써도 된다.
              음악  "아이유 밤편지 틀어줘" → "music:아이유 밤편지"
                    (곡·가수·앨범 무엇이든 사용자가 말한 검색어를 그대로 넣는다)
              라디오 "MBC FM4U 틀어줘" → "radio:mbcfm4u" · "라디오 꺼줘" → "radio:off"
                    방송국 id — kbs1radio(1라디오) kbs2radio(해피FM) kbs3radio kbs1fm(클래식FM)
                    kbs2fm(쿨FM) kbshan(한민족방송) mbcsfm(표준FM) mbcfm4u(FM4U)
                    mbcchm(올댓뮤직) sbspower(파워FM) sbslove(러브FM) sbsdmb(고릴라디오)
                    tbsfm(TBS FM) tbsefm(TBS eFM)
              길안내 "서울역으로 가자" → "nav:서울역"
              ★아래는 2026-09-08 에 새로 붙였다 — 사람들이 제일 많이 하는 말인데 없었다★
              미디어 "다음 곡"/"넘겨" → "media:next" · "이전 곡"/"뒤로" → "media:prev"
                    "멈춰"/"일시정지"/"스톱" → "media:pause" · "다시 틀어"/"계속" → "media:play"
                    "음악 꺼" → "media:stop"
                    곡을 **지정해서** 틀라는 것이면 media 가 아니라 music: 을 쓴다
              소리   "소리 키워"/"크게" → "vol:up" · "소리 줄여"/"작게" → "vol:down"
                    "음소거"/"소리 꺼" → "vol:mute" · "볼륨 열둘" → "vol:12"
                    이건 **미디어 음량**이다. 차 경고음·안내음은 목록의 스위치로 따로 있다
              화면   "대시보드"/"첫 화면"/"홈" → "page:dash" · "차량 기능" → "page:car"
                    "주행 화면" → "page:drive" · "앱"/"앱 목록" → "page:apps"
                    "내비"/"지도" → "page:nav" · "라디오 화면" → "page:radio" · "티비" → "page:tv"
              앱     "유튜브 뮤직 열어"/"티맵 켜" → "app:유튜브 뮤직" (앱 이름을 **그대로** 넣는다)
              길안내 "집으로"/"집에 가자" → "navcmd:home" · "회사로"/"출근" → "navcmd:work"
                    "안내 그만"/"경로 취소"/"내비 꺼" → "navcmd:cancel"
            ${SayVoice.promptHelp()}
            반드시 JSON 만 출력한다:
              {"actions":["id:on|off|숫자", ...],"say":"짧은 한국어 한 문장","reply":"코드"}

            실행 가능한 제어 (id : 설명):
            $listing
        """.trimIndent() + now + heard
    }

    /** 글자로 온 명령을 같은 두뇌에 넘긴다 */
    private fun askText(key: String, model: String, said: String,
                        controls: List<Pair<String, String>>, state: String): Pair<List<String>, String?> {
        // Text variant: spoken is false and the typed command is embedded in the prompt, so the
        // request has a single text part.
        val prompt = prompt(controls, state, false, said)

        val body = JSONObject().apply {
            put("contents", JSONArray().put(JSONObject()
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            // responseMimeType application/json asks for JSON text, which is parsed below with
            // JSONObject.
            put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
        }

        val url = URL("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$key")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // 8 s to connect and 25 s to read, longer than the listModels read timeout.
            requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 25000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }

        // On a non-2xx status, the first 200 characters of the error body go into the exception
        // message, which reaches the callback as the error.
        if (conn.responseCode !in 200..299) {
            val err = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            throw IOException("HTTP ${conn.responseCode} ${err?.take(200).orEmpty()}")
        }
        val raw = conn.inputStream.bufferedReader().use { it.readText() }
        // Only the first candidate is read. A missing candidates, content or parts key throws a
        // JSONException.
        val parts = JSONObject(raw).getJSONArray("candidates").getJSONObject(0)
            .getJSONObject("content").getJSONArray("parts")
        // parts 중 비어 있지 않은 첫 text 를 쓴다
        var text: String? = null
        // Keeps the first non-blank text part and ignores the rest.
        for (i in 0 until parts.length()) {
            val p = parts.optJSONObject(i) ?: continue
            val t = p.optString("text")
            if (t.isNotBlank() && text == null) text = t
        }
        if (text == null) throw IOException("응답에 text 가 없음")
        Log.w(TAG, "제미나이 응답(글): ${text.take(300)}")
        // Throws if the text is not a JSON object. A missing actions key gives an empty list.
        val out = JSONObject(text)
        val arr = out.optJSONArray("actions") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getString(it) }
        // A blank reply counts as absent.
        val reply = out.optString("reply", null)?.takeIf { it.isNotBlank() }
        val say = out.optString("say", null)
        // say 와 reply 는 \u0001 로 이어 붙인다
        return if (say != null) list to (if (reply != null) "$say\u0001$reply" else say)
        else list to reply?.let { "\u0001$it" }
    }

    /** 제미나이에 한 번만 묻는다. 실패하면 예외 */
    private fun ask(key: String, model: String, audio: ByteArray, controls: List<Pair<String, String>>, state: String): Pair<List<String>, String?> {
        // No user text goes into the prompt; the recording is attached instead as base64
        // inline_data of type audio/wav.
        val prompt = prompt(controls, state, true, null)

        // NO_WRAP keeps line breaks out of the base64 inside the JSON string.
        val b64 = Base64.encodeToString(audio, Base64.NO_WRAP)
        val body = JSONObject().apply {
            put("contents", JSONArray().put(JSONObject().apply {
                put("parts", JSONArray()
                    .put(JSONObject().put("text", prompt))
                    .put(JSONObject().put("inline_data", JSONObject()
                        .put("mime_type", "audio/wav").put("data", b64))))
            }))
            // Same JSON response setting as askText, so the reply can be parsed directly.
            put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
        }

        val url = URL("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$key")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 25000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }

        if (conn.responseCode !in 200..299) {
            val err = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            throw IOException("HTTP ${conn.responseCode} ${err?.take(200).orEmpty()}")
        }
        val raw = conn.inputStream.bufferedReader().use { it.readText() }
        // As in askText, only the first candidate's parts are read, and missing keys throw.
        val cand = JSONObject(raw).getJSONArray("candidates")
        val parts = cand.getJSONObject(0).getJSONObject("content").getJSONArray("parts")
        // parts 중 비어 있지 않은 첫 text 를 쓴다
        var text: String? = null
        for (i in 0 until parts.length()) {
            val p = parts.optJSONObject(i) ?: continue
            val t = p.optString("text")
            if (t.isNotBlank() && text == null) text = t
        }
        if (text == null) throw IOException("응답에 text 가 없음")
        // Logs only the first 300 characters of the model's text.
        Log.w(TAG, "제미나이 응답: ${text.take(300)}")
        val out = JSONObject(text)
        val arr = out.optJSONArray("actions") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getString(it) }
        val reply = out.optString("reply", null)?.takeIf { it.isNotBlank() }
        val say = out.optString("say", null)
        // say 와 reply 는 \u0001 로 이어 붙인다
        return if (say != null) list to (if (reply != null) "$say\u0001$reply" else say)
        else list to reply?.let { "\u0001$it" }
    }
}
