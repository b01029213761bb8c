package com.torvinor.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent

/**
 * 활성 미디어 세션의 컨트롤러를 잡아 현재 재생 정보를 발행하고 재생을 제어한다.
 * 컨트롤러가 없거나 제어가 실패하면 미디어 키 이벤트로 대신한다.
 *
 * 미디어 세션 목록은 NotificationListener 권한 부여 후에야 접근된다.
 * 그래서 tryBind 를 2초 간격으로 재시도하며 붙잡는다.
 */
class MediaHub(private val context: Context) {

    data class Now(
        val title: String?,
        val artist: String?,
        val playing: Boolean,
        val app: String?,
        val art: android.graphics.Bitmap? = null,   // 앨범아트
        val durMs: Long = 0L,                        // 트랙 길이
        val artUri: String? = null                  // 앨범아트 URI
    )

    private val TAG = "BeetleMedia"
    private val main = Handler(Looper.getMainLooper())
    private val msm = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val me = ComponentName(context, MediaListener::class.java)

    private var ctrl: MediaController? = null
    var listener: ((Now) -> Unit)? = null
    var lastNow: Now? = null          // 마지막으로 발행한 상태
        private set

    private val cb = object : MediaController.Callback() {
        override fun onMetadataChanged(m: MediaMetadata?) = push()
        override fun onPlaybackStateChanged(s: PlaybackState?) = push()
    }
    private val sessionsChanged =
        MediaSessionManager.OnActiveSessionsChangedListener { cl -> bind(cl) }

    private var bound = false
    private var attempts = 0
    /**
     * One shared Runnable instance, so removeCallbacks(retry) cancels a pending retry.
     */
    private val retry = Runnable { tryBind() }

    fun start() { attempts = 0; tryBind() }

    /** 권한이 나중에 부여됐을 수 있으니 매번 재시도 트리거(이미 붙었으면 no-op) */
    fun ensureBound() { if (!bound) { attempts = 0; main.removeCallbacks(retry); tryBind() } }

    private fun tryBind() {
        if (bound) return
        try {
            // Registering the listener first and reading sessions second both need notification
            // listener access. bound is set only after both succeed, so a failure leaves it false
            // and retries keep going.
            msm.addOnActiveSessionsChangedListener(sessionsChanged, me, main)
            bind(msm.getActiveSessions(me))
            bound = true
            Log.w(TAG, "미디어 세션 붙음 (시도 ${attempts + 1}회)")
        } catch (e: SecurityException) {
            // Publishes the current state, all null while unbound, so the listener gets a value
            // before any session is found. With the limit below there are 16 tries in all, about
            // 30 s.
            push()
            // 2초 간격으로 최대 15회 재시도, 그 뒤엔 포기하고 안내만 남긴다
            if (attempts++ < 15) main.postDelayed(retry, 2000)
            else Log.w(TAG, "미디어 세션 못 붙음 — 설정 ③(완전 자동화)을 눌러 알림 접근을 받아라")
        }
    }

    fun stop() {
        // Clearing bound lets a later start() or ensureBound() bind again.
        main.removeCallbacks(retry); bound = false
        // Removing a listener that was never added may throw; that is ignored.
        try { msm.removeOnActiveSessionsChangedListener(sessionsChanged) } catch (_: Exception) {}
        ctrl?.unregisterCallback(cb); ctrl = null
    }

    private fun bind(list: List<MediaController>?) {
        // Detach from the old controller first so its updates stop reaching push().
        ctrl?.unregisterCallback(cb)
        // 설정에서 고른 앱(pref)을 우선한다. 순서: 재생 중인 선호 앱 → 재생 중인 아무 세션
        //   → 살아 있는(일시정지 등) 선호 앱 → 살아 있는 다른 세션 → 상태 무관 선호 앱 → 첫 세션.
        val pref = try { DashConfig(context).mediaApp } catch (_: Exception) { null }
        fun st(c: MediaController): Int = c.playbackState?.state ?: PlaybackState.STATE_NONE
        // A null state, NONE, STOPPED and ERROR all count as not live.
        fun live(c: MediaController) =
            c.playbackState?.state?.let { it !in intArrayOf(
                PlaybackState.STATE_NONE,
                PlaybackState.STATE_STOPPED,
                PlaybackState.STATE_ERROR
            ) } ?: false
        fun playing(c: MediaController) = st(c) == PlaybackState.STATE_PLAYING
        val def = list?.firstOrNull { playing(it) && pref != null && it.packageName == pref }
            ?: list?.firstOrNull { playing(it) }
            ?: list?.firstOrNull { live(it) && pref != null && it.packageName == pref }  // 일시정지된 선호앱
            ?: list?.firstOrNull { live(it) }                          // 일시정지된 다른 세션
            ?: list?.firstOrNull { pref != null && it.packageName == pref }  // 정지 상태 포함 선호앱
            ?: list?.firstOrNull()
        // An empty or null list leaves ctrl null, so push() publishes an all-null Now and controls
        // fall back to media keys.
        ctrl = def
        def?.registerCallback(cb, main)
        push()
    }

    /** 재생 위치(ms)·길이(ms). 활성 컨트롤러 없거나 길이 0이면 null */
    fun position(): Pair<Long, Long>? {
        val c = ctrl ?: return null
        val s = c.playbackState ?: return null
        val pos = s.position   // 마지막 보고값(보간 없음)
        val dur = c.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        // A missing or zero duration gives null, not a pair with a zero length.
        return if (dur > 0) Pair(pos, dur) else null
    }

    private fun push() {
        val c = ctrl
        val md = c?.metadata
        // 로컬 bitmap 우선 (URI 뿐이면 첫 호출은 null → 백그라운드 로드 후 재push)
        val art = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            ?: artFromUri(md)   // 원격/파일 URI 직접 비동기 로드
        val now = Now(
            md?.getString(MediaMetadata.METADATA_KEY_TITLE),
            md?.getString(MediaMetadata.METADATA_KEY_ARTIST),
            c?.playbackState?.state == PlaybackState.STATE_PLAYING,
            c?.packageName,
            art,
            md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            artUri(md)
        )
        lastNow = now
        listener?.invoke(now)
    }

    // ── 앨범아트 URI 비동기 로더 ──
    // push() 를 동기 유지하려고 백그라운드에서 읽고 main 에서 push() 재호출 → 첫 호출은 null 반환.
    private val io = java.util.concurrent.Executors.newSingleThreadExecutor()
    private var artKey: String? = null
    private var artCache: android.graphics.Bitmap? = null

    private fun artUri(md: MediaMetadata?): String? =
        md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ART_URI)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)

    private fun artFromUri(md: MediaMetadata?): android.graphics.Bitmap? {
        val key = artUri(md) ?: return null
        // Same URI returns the cache, which stays null while the load runs, so one URI is fetched
        // only once.
        if (key == artKey) return artCache            // 같은 트랙 → 캐시
        // Cleared before loading so the previous track's bitmap never shows for the new URI.
        artKey = key; artCache = null
        io.execute {
            var bmp: android.graphics.Bitmap? = null
            try {
                val u = android.net.Uri.parse(key)
                when (u.scheme) {
                    "http", "https" -> {
                        val conn = java.net.URL(key).openConnection() as java.net.HttpURLConnection
                        conn.connectTimeout = 3000; conn.readTimeout = 3000
                        conn.inputStream.use { bmp = android.graphics.BitmapFactory.decodeStream(it) }
                    }
                    "content", "file", "android.resource" ->
                        context.contentResolver.openInputStream(u).use {
                            bmp = android.graphics.BitmapFactory.decodeStream(it)
                        }
                }
            } catch (_: Throwable) {}
            // If the URI changed while loading, the result is dropped and nothing is re-pushed. The
            // check and the write run on main, where artKey changes, so they cannot be split.
            if (bmp != null) main.post {
                if (artKey == key) { artCache = bmp; push() }   // 캐시 갱신 후 재push → 이번엔 art 채움
            }
        }
        // A new URI always yields null here; the art arrives on the re-push.
        return null
    }

    fun playPause() {
        val s = ctrl?.playbackState?.state
        val c = ctrl
        if (c != null) {
            // Any state other than PLAYING, including paused, buffering or null, sends play.
            try { if (s != PlaybackState.STATE_PLAYING) c.transportControls.play()
                  else c.transportControls.pause() }
            catch (_: Exception) { key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); return }
            repush()
        } else key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    }

    fun next() {
        val c = ctrl
        if (c == null) { key(KeyEvent.KEYCODE_MEDIA_NEXT); return }
        try { c.transportControls.skipToNext(); repush() } catch (_: Exception) { key(KeyEvent.KEYCODE_MEDIA_NEXT) }
    }

    fun prev() {
        val c = ctrl
        if (c == null) { key(KeyEvent.KEYCODE_MEDIA_PREVIOUS); return }
        try { c.transportControls.skipToPrevious(); repush() } catch (_: Exception) { key(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
    }

    // 전송 명령 뒤 컨트롤러 콜백이 늦거나 안 와도 상태가 갱신되도록 여러 번 재발행
    private fun repush() {
        // Four pushes at 120, 350, 800 and 1500 ms after the command.
        for (ms in longArrayOf(120, 350, 800, 1500)) main.postDelayed({ push() }, ms)
    }

    private fun key(code: Int) {
        // A down and up pair forms one full key press.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        repush()
    }

    /** 현재 재생 위치 ms. 재생 중엔 마지막 보고 이후 경과 시간만큼 보간.
     *  활성 컨트롤러/상태 없으면 -1. */
    fun positionMs(): Long {
        val c = ctrl ?: return -1L
        val s = c.playbackState ?: return -1L
        val base = s.position
        // Without playback the reported position is returned as is.
        if (s.state != PlaybackState.STATE_PLAYING) return base
        // Example: position 10000 ms, 500 ms since the last update, speed 1.0, gives 10500. At
        // speed 2.0 it gives 11000.
        val dt = android.os.SystemClock.elapsedRealtime() - s.lastPositionUpdateTime
        return base + (dt * s.playbackSpeed).toLong()
    }

    /** 지금 제어 중인 미디어 앱을 포그라운드로 띄운다.
     *  launchIntentForPackage 가 없는 앱이면 조용히 무시. */
    fun openApp() {
        val pkg = ctrl?.packageName ?: return
        val it = context.packageManager.getLaunchIntentForPackage(pkg) ?: return
        // NEW_TASK is required to start an activity from a non-activity context.
        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** 현재 active MediaSession 중 재생 중인 것을 전부 pause.
     *  재생 중이 아닌 컨트롤러엔 no-op. 예외는 try 로 삼켜 호출자를 막지 않음. */
    companion object {
        fun pauseAll(ctx: Context) {
            try {
                val m = ctx.getSystemService(MediaSessionManager::class.java) ?: return
                val cn = ComponentName(ctx, MediaListener::class.java)
                // Without notification listener access this throws, and the outer catch logs it.
                for (c in m.getActiveSessions(cn)) {
                    if (c.playbackState?.state == PlaybackState.STATE_PLAYING) {
                        // Caught per controller so one failure doesn't stop the others from
                        // pausing.
                        try { c.transportControls.pause() } catch (_: Exception) {}
                    }
                }
            } catch (t: Throwable) {
                Log.w("BeetleMedia", "pauseAll 실패: $t")
            }
        }
    }
}
