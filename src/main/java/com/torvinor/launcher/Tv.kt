package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 공중파 TV — 무료·오픈 채널을 화면 평면(SurfaceView)에 띄운다.
 *
 * 실제로 나오는 해상도는 MediaPlayer 가 알려주면 videoW / videoH 로 전하고
 * onTv 로 다시 알린다.
 *
 * 채널 주소는 두 종류:
 *  - 고정 주소 (EBS, 국악TV, 아리랑TV, KTV) — 리다이렉트만 따라간다
 *  - 복원 규칙 (kbs:, naver:, mbn:) — 재생할 때마다 API 로 새로 얻는다
 */
object Tv {

    data class Channel(
        val id: String, val name: String, val url: String, val color: Int,
    )

    val CHANNELS = listOf(
        Channel("kbs1",      "KBS 1TV",      "kbs:11",    0xFF2B6CB0.toInt()),
        Channel("kbs2",      "KBS 2TV",      "kbs:12",    0xFF3182CE.toInt()),
        Channel("kbsnews",   "KBS 뉴스24",   "kbs:81",    0xFF1A4E8A.toInt()),
        Channel("kbsdrama",  "KBS 드라마",   "kbs:N91",   0xFF8E44AD.toInt()),
        Channel("kbsjoy",    "KBS Joy",      "kbs:N92",   0xFFE4007F.toInt()),
        Channel("kbslife",   "KBS Life",     "kbs:N93",   0xFF00A3A3.toInt()),
        Channel("kbsstory",  "KBS Story",    "kbs:N94",   0xFF5A7DA0.toInt()),
        Channel("kbskids",   "KBS Kids",     "kbs:N96",   0xFFF5A623.toInt()),
        Channel("kbsworld",  "KBS World",    "kbs:14",    0xFF4A90D9.toInt()),
        Channel("mbn",       "MBN",          "mbn:",      0xFFC8102E.toInt()),
        Channel("ebs1",      "EBS 1",
            "https://ebsonair.ebs.co.kr/ebs1familypc/familypc1m/playlist.m3u8",         0xFF1F5FA9.toInt()),
        Channel("ebs2",      "EBS 2",
            "https://ebsonair.ebs.co.kr/ebs2familypc/familypc1m/playlist.m3u8",         0xFF2E7DD1.toInt()),
        Channel("gugaktv",   "국악TV",
            "https://mgugaklive.nowcdn.co.kr/gugakvideo/gugakvideo.stream/playlist.m3u8", 0xFFB8860B.toInt()),
        Channel("arirang",   "아리랑TV",
            "http://amdlive-ch01.ctnd.com.edgesuite.net/arirang_1ch/smil:arirang_1ch.smil/playlist.m3u8", 0xFF1B75BB.toInt()),
        Channel("ktv",       "KTV 국민방송",
            "https://hlive.ktv.go.kr/live/klive_h.stream/playlist.m3u8",                 0xFF00843D.toInt()),
    )

    fun byId(id: String) = CHANNELS.firstOrNull { it.id == id }

    // ── 채널 목록 편집 — 사용자 채널 더하기 · 기본 채널 숨기기·고치기 ──

    private val PALETTE = listOf(
        "#3182CE", "#E4002B", "#0F9D58",
        "#F5A623", "#8E44AD", "#00A3A3",
    )

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("tv", Context.MODE_PRIVATE)

    /** 실제로 보여 줄 목록 — 숨긴 채널을 뺀 기본 채널(이름·주소 덮어쓰기 적용)에 사용자 채널을 붙인다. */
    fun channels(ctx: Context): List<Channel> {
        val sp = prefs(ctx)
        // Hidden ids are stored comma-joined. Splitting an empty string yields one blank entry,
        // which is filtered out.
        val hidden = sp.getString("hidden", "")!!.split(",").filter { it.isNotBlank() }.toSet()
        val base = CHANNELS.filter { it.id !in hidden }.map { c ->
            val name = sp.getString("name_${c.id}", null)?.ifBlank { null } ?: c.name
            val url = sp.getString("url_${c.id}", null)?.ifBlank { null } ?: c.url
            c.copy(name = name, url = url)
        }
        return base + customs(ctx)
    }

    /** 사용자가 더한 채널 */
    fun customs(ctx: Context): List<Channel> = try {
        // One bad entry makes the whole user list come back empty.
        val a = JSONArray(prefs(ctx).getString("custom", "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Channel(o.getString("id"), o.getString("name"), o.getString("url"),
                Color.parseColor(o.optString("color", "#3182CE")))
        }
    } catch (e: Throwable) { Log.w(TAG, "사용자 목록 읽기 실패: $e"); emptyList() }

    private fun saveCustoms(ctx: Context, list: List<Channel>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("url", it.url)
                // 알파를 떼고 #RRGGBB 로 저장한다
                put("color", String.format("#%06X", it.color and 0xFFFFFF))
            })
        }
        prefs(ctx).edit().putString("custom", a.toString()).apply()
    }

    /** 사용자가 더한 채널인가 */
    fun isUserAdded(id: String) = id.startsWith("u_")

    fun isChanged(ctx: Context, id: String): Boolean {
        val sp = prefs(ctx)
        return !sp.getString("url_$id", null).isNullOrBlank() || !sp.getString("name_$id", null).isNullOrBlank()
    }

    /** 목록에 뜬 대로의 주소 */
    fun urlOf(ctx: Context, id: String): String =
        channels(ctx).firstOrNull { it.id == id }?.url ?: byId(id)?.url ?: ""

    /** 채널 손보기 — 사용자 채널은 바로 고치고(비운 값은 본래 값으로), 기본 채널은 이름·주소
     *  덮어쓰기를 저장한다(비우거나 본래 값과 같으면 덮어쓰기를 지운다). */
    fun edit(ctx: Context, id: String, name: String, url: String) {
        if (isUserAdded(id)) {
            saveCustoms(ctx, customs(ctx).map {
                if (it.id == id)
                    // A blank field keeps the current value rather than clearing it.
                    it.copy(name = name.trim().ifBlank { it.name }, url = url.trim().ifBlank { it.url })
                else it
            })
            return
        }
        val base = byId(id) ?: return
        val e = prefs(ctx).edit()
        // An override is kept only when it differs from the built-in value, so entering the
        // original value clears it.
        if (name.isNotBlank() && name.trim() != base.name) e.putString("name_$id", name.trim())
        else e.remove("name_$id")
        if (url.isNotBlank() && url.trim() != base.url) e.putString("url_$id", url.trim())
        else e.remove("url_$id")
        e.apply()
    }

    fun add(ctx: Context, name: String, url: String) {
        if (name.isBlank() || url.isBlank()) return
        val cur = customs(ctx)
        // The "u_" prefix is what isUserAdded checks. Colours cycle through PALETTE by count, so
        // the seventh channel reuses the first colour.
        // Two adds within one millisecond (an import) take the next free number.
        val at = maxOf(System.currentTimeMillis(), 1 + (cur.maxOfOrNull { it.id.removePrefix("u_").toLongOrNull() ?: 0L } ?: 0L))
        saveCustoms(ctx, cur + Channel("u_$at", name.trim(), url.trim(),
            Color.parseColor(PALETTE[cur.size % PALETTE.size])))
    }

    fun remove(ctx: Context, id: String) {
        // 재생 중인 채널을 빼면 재생도 멈춘다.
        if (current?.id == id) stop()
        if (isUserAdded(id)) {
            saveCustoms(ctx, customs(ctx).filterNot { it.id == id })
        } else {
            val sp = prefs(ctx)
            val hidden = (sp.getString("hidden", "")!!.split(",")
                .filter { it.isNotBlank() }).toMutableSet()
            hidden.add(id)
            sp.edit().putString("hidden", hidden.joinToString(",")).apply()
        }
    }

    /** 기본 채널의 이름·주소 덮어쓰기와 숨김을 지운다. keepCustom 이 false 면 사용자 채널도 지운다. */
    fun resetAll(ctx: Context, keepCustom: Boolean = true) {
        val sp = prefs(ctx)
        val e = sp.edit()
        // This clears overrides under every url_ or name_ key, including ids no longer in
        // CHANNELS.
        sp.all.keys.filter { it.startsWith("url_") || it.startsWith("name_") }.forEach { e.remove(it) }
        e.remove("hidden")
        if (!keepCustom) e.remove("custom")
        e.apply()
    }

    /**
     * **Download/beetle-tv.txt** 에서 채널을 불러온다.
     * 한 줄에 "이름|주소" → 사용자 채널로 추가.
     *          "채널ID=주소" → 기본 채널(CHANNELS)의 주소를 그 주소로 바꾼다.
     * 빈 줄과 '#' 로 시작하는 줄은 건너뛴다. 처리한 줄 수를 돌려준다 (파일이 없으면 -1).
     */
    fun importFile(ctx: Context): Int {
        val f = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "beetle-tv.txt")
        // A missing file gives -1, while a file with no usable lines gives 0.
        if (!f.exists()) return -1
        var applied = 0
        try {
            f.readLines().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                // The '|' test comes first, so a line with both '|' and '=' becomes a user
                // channel. This lets query strings with '=' appear in that URL.
                when {
                    "|" in line -> {
                        // With limit = 2, only the first '|' splits, so the URL may contain '|'.
                        val (name, url) = line.split("|", limit = 2)
                        if (name.isNotBlank() && url.isNotBlank()) { add(ctx, name, url); applied++ }
                    }
                    "=" in line -> {
                        val eq = line.indexOf('=')
                        // eq > 0 rejects lines that start with '=', since those have no id.
                        if (eq > 0) {
                            val id = line.substring(0, eq).trim()
                            val url = line.substring(eq + 1).trim()
                            // A blank name makes edit() drop any name override, so an import line
                            // also resets that channel's name. A URL equal to the built-in one
                            // drops the URL override.
                            if (byId(id) != null) { edit(ctx, id, "", url); applied++ }
                        }
                    }
                }
            }
        } catch (e: Throwable) { /* 실패하면 그때까지 처리한 줄 수를 돌려준다 */ }
        return applied
    }

    interface Listener { fun onTv(state: Int, ch: Channel?, message: String?) }

    const val STOPPED = 0
    const val LOADING = 1
    const val PLAYING = 2
    const val ERROR = 3
    const val PAUSED = 4

    @Volatile private var epoch = 0

    // ── 상태 / 플레이어 ──
    var state = STOPPED          ; private set
    var current: Channel? = null ; private set
    var lastMessage: String? = null ; private set
    /** 영상 가로 픽셀 — 재생 전 0. */
    var videoW = 0               ; private set
    /** 영상 세로 픽셀 */
    var videoH = 0               ; private set

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var mp: MediaPlayer? = null
    var holder: SurfaceHolder? = null; private set

    fun add(l: Listener) {
        listeners.add(l)
        // A new listener gets the current state at once instead of waiting for the next change.
        l.onTv(state, current, lastMessage)
    }

    fun remove(l: Listener) {
        listeners.remove(l)
    }

    /** 설정의 TV 음량을 지금 재생 중인 플레이어에 적용한다. */
    fun applyVolume(ctx: Context) {
        val c = DashConfig(ctx.applicationContext)
        val v = c.volScale(c.tvVolume)
        runCatching { mp?.setVolume(v, v) }
    }

    fun attachSurface(h: SurfaceHolder?) {
        holder = h
        runCatching { mp?.setDisplay(h) }
    }

    fun toggle(ctx: Context, ch: Channel) {
        // Only the same channel while loading or playing is stopped. Paused or failed channels are
        // opened again from scratch.
        if (current?.id == ch.id && (state == PLAYING || state == LOADING)) stop() else play(ctx, ch)
    }

    /** 재생 중이면 일시정지, 일시정지 중이면 다시 재생한다. */
    fun togglePause() {
        val p = mp ?: return
        runCatching {
            // Outside PLAYING and PAUSED this does nothing.
            when (state) {
                PLAYING -> { p.pause();  publish(PAUSED,  current, null) }
                PAUSED  -> { p.start();  publish(PLAYING, current, null) }
            }
        }.onFailure { Log.w(TAG, "일시정지 토글 실패: $it") }
    }

    fun play(ctx: Context, ch: Channel) {
        val appCtx = ctx.applicationContext
        // 다른 재생은 먼저 멈춘다.
        MediaHub.pauseAll(appCtx)
        // A blank stored URL falls back to the URL carried by ch.
        val spec = urlOf(appCtx, ch.id).ifBlank { ch.url }
        // Each play() and stop() bumps epoch, so a pending open compares its own number against it
        // and drops stale results instead of publishing over a newer choice.
        val myEpoch = synchronized(this) { ++epoch }   // 이 시도의 번호표
        stopPlayer()
        publish(LOADING, ch, null)
        Thread({
            val url = resolve(spec)
            // The check comes after resolve() because that network call can take seconds, long
            // enough for another channel to be picked or stop() to be called.
            if (myEpoch != epoch) return@Thread   // 그 사이에 다른 채널이 선택됨 — 조용히 중단
            if (url.isNullOrBlank()) {
                publish(ERROR, ch, "주소를 받지 못했습니다"); return@Thread
            }
            try {
                val p = MediaPlayer()
                p.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                // 실제 영상 해상도를 받아 둔다.
                p.setOnVideoSizeChangedListener { _, w, h ->
                    if (w > 0 && h > 0) {
                        videoW = w; videoH = h
                        // The same state is published again only so listeners reread videoW and
                        // videoH.
                        publish(state, current, lastMessage)   // 해상도만 화면에 다시 알린다
                    }
                }
                p.setOnPreparedListener {
                    // A player that finishes preparing after being superseded is released here,
                    // because the UI state has already moved on.
                    if (myEpoch != epoch) { runCatching { it.release() }; return@setOnPreparedListener }
                    runCatching { it.setDisplay(holder) }
                    runCatching { val c = DashConfig(appCtx); val v = c.volScale(c.tvVolume); it.setVolume(v, v) }
                    it.start()
                    publish(PLAYING, ch, null)
                }
                p.setOnErrorListener { _, what, extra ->
                    if (myEpoch == epoch) publish(ERROR, ch, "재생 실패 ($what/$extra)")
                    true
                }
                p.setDataSource(url)
                runCatching { p.setDisplay(holder) }
                // mp is set before prepareAsync so a stop() during preparation can still find and
                // release this player. The epoch is checked again with it, so a newer play() or
                // stop() in between gets this player released here instead of replaced in mp.
                synchronized(this) { if (myEpoch != epoch) { p.release(); return@Thread }; mp = p }
                p.prepareAsync()
            } catch (e: Throwable) {
                Log.w(TAG, "재생 실패: $e")
                if (myEpoch == epoch) publish(ERROR, ch, "재생 실패: ${e.message}")
            }
        }, "tv-open").start()
    }

    fun stop() {
        synchronized(this) { epoch++ }   // 진행 중이던 준비 작업이 알아채도록
        stopPlayer()
        publish(STOPPED, current, null)
    }

    private fun stopPlayer() {
        videoW = 0; videoH = 0
        // mp is cleared at once so later calls no longer touch the player while the close thread
        // is still stopping and releasing it.
        val p = mp; mp = null
        if (p != null) Thread({
            runCatching { if (p.isPlaying) p.stop() }
            runCatching { p.reset() }
            runCatching { p.release() }
        }, "tv-close").start()     // 정지·해제는 별도 스레드에서
    }

    fun isActive() = state == PLAYING || state == LOADING

    fun step(ctx: Context, delta: Int) {
        val list = channels(ctx); if (list.isEmpty()) return
        val i = list.indexOfFirst { it.id == current?.id }
        val base = if (i >= 0) i else 0
        // Adding list.size keeps the index non-negative when stepping back. With 5 channels, base
        // 0 and delta -1, (0 - 1 + 5) % 5 = 4. This holds only for |delta| <= list.size. If the
        // current channel is not listed, stepping starts from index 0.
        play(ctx, list[(base + delta + list.size) % list.size])
    }

    // ── 내부 ──

    private fun publish(s: Int, ch: Channel?, msg: String?) {
        // The fields change at once on the calling thread, but listeners run later on the main
        // thread with the values captured here. runCatching keeps one failing listener from
        // blocking the rest.
        state = s; current = ch; lastMessage = msg
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { runCatching { it.onTv(s, ch, msg) } }
        }
    }

    /** kbs:NN / naver:ID / mbn: / 그 외 직접 주소 → 재생할 주소 */
    private fun resolve(spec: String): String? = try {
        when {
            spec.startsWith("kbs:") -> {
                val j = json("https://cfpwwwapi.kbs.co.kr/api/v1/landing/live/channel_code/" +
                        spec.removePrefix("kbs:"))
                // optString gives "" when the key is absent. The blank check after resolve then
                // reports it as an error.
                j?.optJSONArray("channel_item")?.optJSONObject(0)?.optString("service_url")
            }
            spec.startsWith("naver:") -> {
                val j = json("https://api.tv.naver.com/api/open/live/v2/player/playback?" +
                        "liveId=${spec.removePrefix("naver:")}&countryCode=KR&timeMachine=true")
                j?.optJSONArray("media")?.optJSONObject(0)?.optString("path")
            }
            spec.startsWith("mbn:") -> {
                // 응답 본문이 곧 재생 주소다
                val raw = text("https://www.mbn.co.kr/player/mbnStreamAuth_new_live.mbn" +
                        "?vod_url=https://hls-live.mbn.co.kr/mbn-on-air/600k/playlist.m3u8")
                // Any body that does not start with "http" counts as no address.
                raw.trim().takeIf { it.startsWith("http") }
            }
            // 그 외는 직접 주소 — 리다이렉트만 따라간다.
            else                    -> follow(spec)
        }
    } catch (e: Throwable) { Log.w(TAG, "주소 풀기 실패 $spec: $e"); null }

    /** 리다이렉트를 직접 최대 4번 따라간다 */
    private fun follow(url: String): String {
        var u = url
        repeat(4) {
            val c = (URL(u).openConnection() as HttpURLConnection).apply {
                // HttpURLConnection will not follow a redirect that switches between http and
                // https, so redirects are followed by hand.
                instanceFollowRedirects = false
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("User-Agent", UA)
            }
            // Only a 3xx with a Location header continues the chain. Any other response ends it at
            // the current URL.
            val loc = try { if (c.responseCode in 300..399) c.getHeaderField("Location") else null } finally { c.disconnect() }
            if (loc.isNullOrBlank()) return u
            // This resolves a relative Location against the URL that returned it.
            u = URL(URL(u), loc).toString()
        }
        // After four hops, the last Location is returned without being requested.
        return u
    }

    private fun text(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", UA)
        }
        return try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    private fun json(url: String): JSONObject? {
        // A blank body gives null. A body that is not JSON throws, and resolve() turns that into
        // null.
        val t = text(url); if (t.isBlank()) return null
        return JSONObject(t)
    }

    private const val UA = "Mozilla/5.0 (Linux; Android) BeetleLauncher"
    private const val TAG = "BeetleTv"
}
