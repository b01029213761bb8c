package com.torvinor.launcher

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * 인터넷 라디오 — 기본 스테이션 + 사용자 추가(URL + 이름).
 *
 * 재생기(MediaPlayer)·상태는 프로세스 단위 싱글톤으로 두고,
 * UI(패널)는 변화를 알려주는 리스너로 그린다.
 */
object Radio {

    // ── 상태 ──
    const val STOPPED = 0
    const val LOADING = 1   // 연결 중 (버퍼링)
    const val PLAYING = 2
    const val ERROR = 3

    interface Listener { fun onRadio(state: Int, station: Station?, message: String?) }

    data class Station(
        val id: String,      // "kbs1radio" 등(STATIONS), 사용자 추가는 "u_" + 현재 시각(ms, 겹치면 다음 수)
        val name: String,
        val url: String,
        val color: Int,
        val logo: String? = null,  // 로고(없으면 null)
    )

    /** bsod.kr 중계 스트림 주소를 만든다. */
    private fun bsod(stn: String, ch: String) = "https://radio.bsod.kr/stream?stn=$stn&ch=$ch"

    private fun parseHexColor(hex: String): Int = Color.parseColor(hex)

    // 기본 스테이션.
    val STATIONS: List<Station> = listOf(
        Station("kbs1radio", "KBS 1라디오", bsod("kbs", "1radio"), parseHexColor("#2B6CB0")),
        Station("kbs2radio", "KBS 해피FM", bsod("kbs", "2radio"), parseHexColor("#3182CE")),
        Station("kbs3radio", "KBS 3라디오", bsod("kbs", "3radio"), parseHexColor("#4A90D9")),
        Station("kbs1fm", "KBS 클래식FM", bsod("kbs", "1fm"), parseHexColor("#6B46C1")),
        Station("kbs2fm", "KBS 쿨FM", bsod("kbs", "2fm"), parseHexColor("#00A3A3")),
        Station("kbshan", "KBS 한민족방송", bsod("kbs", "hanminjok"), parseHexColor("#5A7DA0")),
        Station("mbcsfm", "MBC 표준FM", bsod("mbc", "sfm"), parseHexColor("#0072CE")),
        Station("mbcfm4u", "MBC FM4U", bsod("mbc", "fm4u"), parseHexColor("#00A0E9")),
        Station("mbcchm", "MBC 올댓뮤직", bsod("mbc", "chm"), parseHexColor("#3AB0F0")),
        Station("sbspower", "SBS 파워FM", bsod("sbs", "powerfm"), parseHexColor("#E4002B")),
        Station("sbslove", "SBS 러브FM", bsod("sbs", "lovefm"), parseHexColor("#F26522")),
        Station("sbsdmb", "SBS 고릴라라디오", bsod("sbs", "dmb"), parseHexColor("#C8102E")),
        Station("tbsfm", "TBS FM", bsod("tbs", "fm"), parseHexColor("#F5A623")),
        Station("tbsefm", "TBS eFM", bsod("tbs", "efm"), parseHexColor("#E8890C")),
    )
    fun byId(id: String?): Station? = STATIONS.find { it.id == id }

    // ── 사용자 목록 영속(SharedPreferences "radio") ──
    private const val PREF = "radio"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 편집 가능한 전체 스테이션 목록(기본값 변경 + 숨김 제외 + 사용자 추가, 기본 순서 → 추가 순). */
    fun stations(ctx: Context): List<Station> {
        val p = prefs(ctx)
        // The hidden set is a comma-joined id list. Blank pieces are dropped, so a missing value
        // gives an empty set.
        val hidden = p.getString("hidden", "")!!.split(",").filter { it.isNotBlank() }.toSet()
        val base = STATIONS.filter { it.id !in hidden }.map { s ->
            val n = p.getString("name_${s.id}", null)?.takeIf { it.isNotBlank() } ?: s.name
            val u = p.getString("url_${s.id}", null)?.takeIf { it.isNotBlank() } ?: s.url
            s.copy(name = n, url = u)
        }
        // Custom stations always follow the built-in ones, and the hidden set never applies to
        // them.
        return base + customs(ctx)
    }

    /** 사용자가 추가한 스테이션만. */
    fun customs(ctx: Context): List<Station> = runCatching {
        // Any parse failure yields an empty list, never a partial one.
        val arr = JSONArray(prefs(ctx).getString("custom", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Station(o.getString("id"), o.getString("name"), o.getString("url"),
                Color.parseColor(o.optString("color", "#3182CE")))
        }
    }.getOrElse { Log.w(TAG, "사용자 목록 읽기 실패: $it"); emptyList() }

    private fun saveCustoms(ctx: Context, list: List<Station>) {
        val arr = JSONArray()
        for (s in list) arr.put(JSONObject().put("id", s.id).put("name", s.name)
            .put("url", s.url).put("color", "#%06X".format(s.color and 0xFFFFFF)))
        prefs(ctx).edit().putString("custom", arr.toString()).apply()
    }

    /** 사용자가 추가한 스테이션(편집/삭제 가능)인지. 기본 제공은 false. */
    fun isUserAdded(id: String) = id.startsWith("u_")

    /** 사용자가 이름/주소를 바꾼 기본 스테이션인지. */
    fun isChanged(ctx: Context, id: String): Boolean {
        val p = prefs(ctx)
        return !p.getString("url_$id", null).isNullOrBlank() || !p.getString("name_$id", null).isNullOrBlank()
    }

    /**
     * A hidden built-in station still resolves to its default URL. An unknown id gives "".
     */
    fun urlOf(ctx: Context, id: String): String =
        stations(ctx).find { it.id == id }?.url ?: byId(id)?.url.orEmpty()

    fun nameOf(ctx: Context, id: String): String =
        stations(ctx).find { it.id == id }?.name ?: byId(id)?.name.orEmpty()

    /** 기본 제공은 바꾼 이름/주소를 따로 저장(비우거나 기본값과 같으면 기본값 복귀). 사용자 추가는 이름+주소. */
    fun edit(ctx: Context, id: String, name: String, url: String) {
        if (isUserAdded(id)) {
            saveCustoms(ctx, customs(ctx).map {
                if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }, url = url.trim().ifBlank { it.url }) else it
            })
        } else {
            // Ids without the "u_" prefix that are not built in are ignored.
            val base = byId(id) ?: return
            val e = prefs(ctx).edit()
            // Only differences are stored. A blank value or one equal to the default removes the
            // key, so isChanged() turns false.
            name.trim().let { if (it.isNotBlank() && it != base.name) e.putString("name_$id", it) else e.remove("name_$id") }
            url.trim().let { if (it.isNotBlank() && it != base.url) e.putString("url_$id", it) else e.remove("url_$id") }
            e.apply()
        }
    }

    private val PALETTE = listOf("#3182CE", "#E4002B", "#0F9D58", "#F5A623", "#8E44AD", "#00A3A3", "#C8102E", "#5B8C3A")

    /** 이름과 스트림 URL로 스테이션 추가(영속). */
    fun add(ctx: Context, name: String, url: String) {
        if (name.isBlank() || url.isBlank()) return
        val list = customs(ctx)
        // Colors cycle by how many custom stations exist. With 8 entries, the 9th station gets
        // PALETTE[0] again.
        val color = Color.parseColor(PALETTE[list.size % PALETTE.size])
        // Two adds within one millisecond (an import) take the next free number.
        val at = maxOf(System.currentTimeMillis(), 1 + (list.maxOfOrNull { it.id.removePrefix("u_").toLongOrNull() ?: 0L } ?: 0L))
        saveCustoms(ctx, list + Station("u_$at", name.trim(), url.trim(), color))
    }

    /** 사용자 추가는 삭제, 기본 제공은 비표시 처리(resetAll로 되돌림). */
    fun remove(ctx: Context, id: String) {
        // Playback is stopped before removal so current never points at a deleted or hidden
        // station.
        if (current?.id == id) stop()
        if (isUserAdded(id)) {
            saveCustoms(ctx, customs(ctx).filter { it.id != id })
        } else {
            val p = prefs(ctx)
            val hidden = p.getString("hidden", "")!!.split(",").filter { it.isNotBlank() }.toMutableSet()
            hidden.add(id)
            p.edit().putString("hidden", hidden.joinToString(",")).apply()
        }
    }

    /** 기본값 복원: 숨김/변경 해제 + 사용자 추가 삭제(keepCustom=true면 사용자 추가는 남김). */
    fun resetAll(ctx: Context, keepCustom: Boolean = true) {
        val p = prefs(ctx)
        val e = p.edit()
        // Only override keys and the hidden list are cleared. Custom stations stay unless
        // keepCustom is false.
        p.all.keys.filter { it.startsWith("url_") || it.startsWith("name_") }.forEach { e.remove(it) }
        e.remove("hidden")
        if (!keepCustom) e.remove("custom")
        e.apply()
    }

    /** Download/beetle-radio.txt를 읽어 반영한다. "이름|주소" 줄은 사용자 추가, "채널=주소" 줄은 기본 스테이션 주소 변경.
     *  반영한 줄 수, 파일이 없으면 -1. */
    fun importFile(ctx: Context): Int {
        val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beetle-radio.txt")
        // -1 means no file, which callers can tell apart from 0 lines applied.
        if (!f.exists()) return -1
        var n = 0
        // A read failure stops the loop. Lines already applied stay saved and are included in the
        // returned count.
        runCatching {
            f.readLines().forEach { line ->
                val t = line.trim()
                when {
                    t.isEmpty() || t.startsWith("#") -> {}
                    // 형식 A: "이름|주소" — 사용자 추가.
                    t.contains("|") -> {
                        // limit=2 keeps any further '|' inside the URL part. parts[1] always
                        // exists because the line contains '|'.
                        val parts = t.split("|", limit = 2)
                        val name = parts[0]
                        val url = parts[1]
                        if (name.isNotBlank() && url.contains("://")) { add(ctx, name, url); n++ }
                    }
                    // 형식 B: "채널=주소" — 기본 스테이션의 주소 변경.
                    t.indexOf('=').let { it > 0 } -> {
                        // The key is the text before the first '='. Unknown ids are skipped and
                        // not counted.
                        val key = t.substring(0, t.indexOf('=')).trim()
                        val base = byId(key)
                        if (base != null) {
                            // An empty name goes through edit()'s blank rule and removes any name
                            // override. An imported address line therefore also restores the
                            // default name.
                            edit(ctx, key, "", t.substring(t.indexOf('=') + 1).trim())
                            n++
                        }
                    }
                }
            }
        }
        Log.w(TAG, "라디오 주소 ${n} 개 반영")
        return n
    }

    private const val TAG = "BeetleRadio"
    /**
     * A copy-on-write list lets listeners add or remove themselves while a notification loop is
     * running.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var mp: MediaPlayer? = null

    var current: Station? = null
        private set
    var state: Int = STOPPED
        private set
    var lastMessage: String? = null
        private set

    /** 재생 중인 오디오 세션 id(0=없음). 재생 준비가 끝나면 채운다. */
    var sessionId: Int = 0
        private set

    /**
     * This is the listener overload of add. The new listener is called right away on the caller's
     * thread with the current snapshot.
     */
    fun add(l: Listener) { listeners.add(l); l.onRadio(state, current, lastMessage) }  // 등록 즉시 현재 상태 통보
    fun remove(l: Listener) { listeners.remove(l) }

    /** 실행 중 음량 변경 적용(재생을 끊지 않음). */
    fun applyVolume(ctx: Context) {
        val f = DashConfig(ctx.applicationContext).let { it.volScale(it.radioVolume) }
        runCatching { mp?.setVolume(f, f) }
    }

    // 재생 세대 번호. 다른 채널을 빠르게 눌렀을 때 이전 열기 작업이
    // 새 채널 재생을 덮지 않도록 막는다(세대가 넘어가면 이전 작업은 스스로 중단).
    @Volatile private var epoch = 0
    private var focus: AudioFocusRequest? = null

    private fun publish(s: Int, st: Station?, msg: String?) {
        // State fields change immediately on the caller's thread. Listeners get these captured
        // values later on the main thread, even if the state has moved on by then.
        state = s; current = st; lastMessage = msg
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { runCatching { it.onRadio(s, st, msg) } }
        }
    }

    /** 같은 스테이션이 재생/연결 중이면 정지, 아니면 그 스테이션을 재생. */
    fun toggle(ctx: Context, st: Station) {
        // In the ERROR or STOPPED state, the same station is played again rather than stopped.
        if (current?.id == st.id && (state == PLAYING || state == LOADING)) stop() else play(ctx, st)
    }

    /** 스트림을 재생한다. 주소를 푼 뒤 비동기로 준비하고, 실패하면 오류 메시지로 알린다. */
    fun play(ctx: Context, st: Station) {
        // mms://(윈도우 미디어)는 재생할 수 없으므로 곧바로 오류를 띄운다.
        if (urlOf(ctx, st.id).startsWith("mms://")) {
            publish(ERROR, st, "이 방송은 윈도우 미디어(mms) 형식이라 안드로이드에서 재생할 수 없습니다")
            return
        }
        val app = ctx.applicationContext
        // 다른 음원과 동시에 나오지 않게 모두 멈춘다.
        MediaHub.pauseAll(app)
        val url0 = urlOf(app, st.id).ifBlank { st.url }   // 현재 설정의 주소(없으면 기본값)
        // The epoch is bumped before the old player is stopped, so any worker or callback from an
        // earlier play() sees a mismatch and backs out instead of publishing over this station.
        val myEpoch = synchronized(this) { ++epoch }
        stopPlayer()   // 기존 재생 정지
        publish(LOADING, st, null)
        Thread({
            val url = resolve(url0)   // 블로킹 → 워커 스레드
            // Resolving can take several network round trips. If another play() or stop() happened
            // meanwhile, this attempt ends silently without touching mp or state.
            if (myEpoch != epoch) return@Thread
            if (url == null) { publish(ERROR, st, "주소를 읽지 못했습니다"); return@Thread }
            runCatching {
                val player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                // A stale player that finishes preparing releases itself. It was already replaced
                // in mp, so nothing else would free it.
                player.setOnPreparedListener { p ->
                    if (myEpoch != epoch) { runCatching { p.release() }; return@setOnPreparedListener }
                    requestFocus(app)
                    // sessionId stays 0 until prepared, and is reset to 0 on stop or on error.
                    sessionId = p.audioSessionId
                    // 설정의 라디오 음량을 반영한다.
                    runCatching {
                        val cfg = DashConfig(app)
                        val f = cfg.volScale(cfg.radioVolume)
                        p.setVolume(f, f)
                    }
                    p.start()
                    publish(PLAYING, st, null)
                }
                player.setOnErrorListener { _, what, extra ->
                    if (myEpoch == epoch) { sessionId = 0; publish(ERROR, st, "재생 실패 ($what/$extra)") }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    true
                }
                player.setDataSource(url)
                // mp is set before prepareAsync so that stop() during buffering can still release
                // this player. The epoch is checked again with it, so a newer play() or stop() in
                // between gets this player released here instead of replaced in mp.
                synchronized(this) { if (myEpoch != epoch) { player.release(); return@Thread }; mp = player }
                player.prepareAsync()   // 버퍼 채워지면 PLAYING (onPrepared)
            }.onFailure { Log.w(TAG, "재생 실패: $it"); if (myEpoch == epoch) publish(ERROR, st, "재생 실패: ${it.message}") }
        }, "radio-open").start()
    }

    /** 목록 기준 이웃 스테이션으로 이동(순환). delta: +1=다음, -1=이전. */
    fun step(ctx: Context, delta: Int) {
        val list = stations(ctx); if (list.isEmpty()) return
        // If the current station is missing from the list, stepping starts from index 0. So +1
        // lands on index 1, not 0.
        val i = list.indexOfFirst { it.id == current?.id }.let { if (it >= 0) it else 0 }
        // Adding size keeps the index non-negative for delta -1. With 14 stations and i=0,
        // (0-1+14)%14 = 13, the last one.
        play(ctx, list[(i + delta + list.size) % list.size])
    }

    val isActive: Boolean get() = state == PLAYING || state == LOADING

    fun stop() {
        // Bumping the epoch turns any pending prepared or error callback from the current player
        // into a no-op.
        synchronized(this) { epoch++ }   // 진행 중인 열기/재생 작업 무효화
        stopPlayer()
        publish(STOPPED, current, null)
    }

    private fun stopPlayer() {
        sessionId = 0   // 세션 해제
        // mp is cleared before the release thread starts, so no later call can reach a player that
        // is being torn down.
        val m = mp; mp = null
        m?.let {
            Thread({   // stop/release는 블로킹될 수 있어 별도 스레드에서 한다
                // Each step is wrapped separately so release() still runs if stop() or reset()
                // throws.
                runCatching { if (it.isPlaying) it.stop() }
                runCatching { it.reset() }
                runCatching { it.release() }
            }, "radio-close").start()
        }
        dropFocus()
    }

    private fun requestFocus(ctx: Context) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener { }.build()
        focus = req
        runCatching { am.requestAudioFocus(req) }
    }

    private fun dropFocus() { focus = null }   // 포커스는 요청만 해두고, 별도 해제는 하지 않는다

    // ── 스트림 주소 해석 ──

    /** 주소를 직접 재생 가능한 형태로 푼다. 리다이렉트는 최대 5단계까지 따라가고,
        .pls/.m3u는 플레이리스트를 읽어 첫 재생 주소를 돌려준다. */
    private fun resolve(url: String): String? {
        var u = url
        repeat(5) {
            // The playlist suffix is checked at every hop, so a redirect that lands on a .pls or
            // .m3u is still unpacked. After 5 hops, the last URL is returned as is.
            if (u.endsWith(".pls", true) || u.endsWith(".m3u", true)) return fromPlaylist(u)
            // No Location header, or a failed check, means u is treated as the final stream URL.
            u = redirectOf(u) ?: return u
        }
        return u
    }

    /** 리다이렉트 방향만 확인(몸체는 읽지 않음): 응답에 Location이 있으면 다음 주소로, 없으면 null. */
    private fun redirectOf(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are followed by hand so each hop can be checked for a playlist suffix.
        conn.apply { instanceFollowRedirects = false; connectTimeout = 7000; readTimeout = 7000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) BeetleLauncher")
        }
        val loc = try { if (conn.responseCode in 300..399) conn.getHeaderField("Location") else null } finally { conn.disconnect() }
        loc?.takeIf { it.isNotBlank() }?.let { URL(URL(url), it).toString() }   // 상대 Location → 절대
    }.getOrElse { Log.w(TAG, "주소 확인 실패 $url: $it"); null }

    /** .pls/.m3u 플레이리스트를 읽어 재생 주소 하나를 뽑는다. */
    private fun fromPlaylist(url: String): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000; readTimeout = 7000
            setRequestProperty("User-Agent", "BeetleLauncher")
        }
        val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        // .pls의 "File1=" 또는 .m3u의 첫 줄 주소
        Regex("(?im)^\\s*File\\d*\\s*=\\s*(\\S+)").find(body)?.groupValues?.get(1)
            ?: body.lineSequence().map { it.trim() }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("#") && "://" in it }
    }.getOrElse { Log.w(TAG, "재생목록 읽기 실패 $url: $it"); null }
}
