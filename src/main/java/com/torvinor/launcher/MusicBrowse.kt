/*
 * Asks a media app to play a search query, and logs diagnostics about apps that expose a media
 * browser service and about active media sessions. playFromSearch resolves the search-play intent,
 * picks one handler by preference and launches it explicitly. probe lists browser services, ranks
 * them and starts a chain on the main looper. In that chain, connect tries one candidate and then
 * posts itself for the next index until the list runs out. probeSession reads the active session
 * controllers and only logs their metadata, playback state, queue and supported actions.
 */
package com.torvinor.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.util.Log

/**
 * 곡 검색 재생 요청과, 미디어 브라우저·미디어 세션 진단 로그.
 */
object MusicBrowse {
    private const val TAG = "BeetleMusic"

    /** 검색어로 재생을 요청한다 — 받는 앱을 띄웠으면 true */
    fun playFromSearch(ctx: Context, query: String): Boolean {
        // A blank query launches nothing and returns false before any package lookup.
        if (query.isBlank()) return false
        val pm = ctx.packageManager
        val intent = Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
            .putExtra(android.app.SearchManager.QUERY, query)
        val handlers = pm.queryIntentActivities(intent, 0)
        if (handlers.isEmpty()) {
            Log.w(TAG, "곡 검색 재생을 받는 앱이 없다")
            return false
        }
        // 고른 미디어앱(설정) > ReVanced YouTube Music > 아무 YouTube Music > 아무나
        val chosen = DashConfig(ctx).mediaApp
        // Preference goes from the package stored in mediaApp, to names containing both
        // substrings, then only the youtube.music substring, then the first resolved handler;
        // handlers is non-empty here, so first() cannot throw.
        val target = handlers.firstOrNull { it.activityInfo.packageName == chosen }
            ?: handlers.firstOrNull {
                it.activityInfo.packageName.contains("revanced") &&
                    it.activityInfo.packageName.contains("youtube.music")
            }
            ?: handlers.firstOrNull { it.activityInfo.packageName.contains("youtube.music") }
            ?: handlers.first()
        val ai = target.activityInfo
        return runCatching {
            // Copying the intent keeps the query extra while pinning the chosen component, and
            // NEW_TASK is needed when the context is not an Activity; any launch exception is
            // caught and turned into false.
            ctx.startActivity(Intent(intent).setComponent(ComponentName(ai.packageName, ai.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Log.w(TAG, "재생 요청: '$query' → ${ai.packageName}")
            true
        }.getOrElse { Log.w(TAG, "재생 요청 실패: $it"); false }
    }

    /** MediaBrowserService를 공개하는 앱을 찾아 음악 앱부터 차례로 붙어 본다 */
    fun probe(ctx: Context) {
        val services = ctx.packageManager.queryIntentServices(
            Intent("android.media.browse.MediaBrowserService"), 0)
        Log.w(TAG, "── 라이브러리 진단 ── 열어 주는 앱 ${services.size}개")
        if (services.isEmpty()) {
            Log.w(TAG, "하나도 없다 — MediaSession 제어만 가능하다")
            return
        }
        services.forEach { Log.w(TAG, "  후보: ${it.serviceInfo.packageName}/${it.serviceInfo.name}") }
        // The youtube.music check runs first, so such a package scores 3 even though it also
        // contains music: x.youtube.music gets 3, a.music.player gets 2, anything else 0, and ties
        // keep query order because the sort is stable.
        val ordered = services.sortedByDescending {
            when {
                it.serviceInfo.packageName.contains("youtube.music") -> 3
                it.serviceInfo.packageName.contains("music") -> 2
                else -> 0
            }
        }
        android.os.Handler(android.os.Looper.getMainLooper()).post { connect(ctx, ordered, 0) }
    }

    /** **읽기 전용** — 활성 미디어 세션의 정보를 로그로 남긴다 */
    fun probeSession(ctx: Context) {
        val msm = ctx.getSystemService(MediaSessionManager::class.java)
            ?: run {
                Log.w(TAG, "── 세션 진단: MediaSessionManager 없음")
                return
            }
        val cn = ComponentName(ctx, MediaListener::class.java)
        val controllers = runCatching {
            // getActiveSessions throws a SecurityException unless the given listener component has
            // notification access, so a failure ends the diagnostic with one log line.
            msm.getActiveSessions(cn)
        }.getOrElse {
            Log.w(TAG, "── 세션 진단 실패(알림 접근이 없다): $it")
            return
        }
        Log.w(TAG, "── 세션 진단 — 활성 ${controllers.size}개 ──")
        for (c in controllers) {
            val md = c.metadata
            val ps = c.playbackState
            Log.w(TAG, "▣ ${c.packageName}")
            Log.w(TAG, "   곡: ${md?.getString(MediaMetadata.METADATA_KEY_TITLE)}" +
                " / ${md?.getString(MediaMetadata.METADATA_KEY_ARTIST)}")
            Log.w(TAG, "   길이=${md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0}ms" +
                " 위치=${ps?.position}ms  ← 둘 다 오면 진행바 가능")
            // Controller getters are wrapped so that one failing session logs null instead of
            // aborting the loop over the others.
            val rt = runCatching { c.ratingType }.getOrNull()
            Log.w(TAG, "   ratingType=$rt  ← 0 이 아니면 좋아요 가능")
            val qn = runCatching { c.queue?.size }.getOrNull()
            val qt = runCatching { c.queueTitle }.getOrNull()
            Log.w(TAG, "   queue=${qn ?: "없음"} title='$qt'  ← 있으면 다음 곡 목록 가능")
            val actions = ps?.actions ?: 0L
            // Returns the label only when the mask bit is set in actions; with no playback state,
            // actions is 0, so every check fails and "(없음)" is logged.
            fun has(mask: Long, name: String) = if (actions and mask != 0L) name else null
            val list = listOfNotNull(
                has(PlaybackState.ACTION_SEEK_TO, "탐색"),
                has(PlaybackState.ACTION_SET_RATING, "좋아요"),
                has(PlaybackState.ACTION_PLAY_FROM_SEARCH, "검색재생"),
                has(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID, "id재생"),
                has(PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM, "큐선택"),
            )
            Log.w(TAG, "   받는 조작: ${if (list.isEmpty()) "(없음)" else list.joinToString(" · ")}" +
                "  [actions=0x${java.lang.Long.toHexString(actions)}]")
            val customs = ps?.customActions.orEmpty()
            Log.w(TAG, "   커스텀 액션 ${customs.size}개" +
                customs.joinToString("") { "\n      · ${it.name} [${it.action}]" })
        }
        Log.w(TAG, "── 세션 진단 끝 ──")
    }

    /** list[i] 서비스에 붙어 루트 목록을 읽어 보고, 끝나면(성공·실패·8초 무응답) 다음 후보로 넘어간다 */
    private fun connect(ctx: Context, list: List<ResolveInfo>, i: Int) {
        if (i >= list.size) {
            Log.w(TAG, "── 진단 끝 ──")
            return
        }
        val svc = list[i].serviceInfo
        val component = ComponentName(svc.packageName, svc.name)
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // done allows only one advance per candidate, even though success, error, suspension and
        // the 8-second timeout can each call next; later calls return at once.
        var done = false
        var mb: MediaBrowser? = null
        fun next(reason: String) {
            if (done) return; done = true
            Log.w(TAG, "  → ${svc.packageName}: $reason")
            runCatching { mb?.disconnect() }
            // Advancing through a post rather than a direct call lets the current callback return
            // before the next browser is built.
            handler.post { connect(ctx, list, i + 1) }
        }
        Log.w(TAG, "붙어 본다: ${svc.packageName}")
        mb = MediaBrowser(ctx, component, object : MediaBrowser.ConnectionCallback() {
            override fun onConnected() {
                // mb is assigned only after the constructor returns, so the callback reads it
                // through the captured variable and returns if it is still null.
                val browser = mb ?: return
                val root = runCatching { browser.root }.getOrNull()
                Log.w(TAG, "  ✅ ${svc.packageName} 연결됨 — root='$root'")
                if (root.isNullOrEmpty()) return next("root 가 비었다")
                runCatching {
                    browser.subscribe(root, object : MediaBrowser.SubscriptionCallback() {
                        override fun onChildrenLoaded(id: String, kids: MutableList<MediaBrowser.MediaItem>) {
                            Log.w(TAG, "  📁 '$id' 아래 ${kids.size}개")
                            // Only the first 25 children are logged, though the count covers all
                            // of them; only the root level is read before next disconnects.
                            kids.take(25).forEach {
                                val d = it.description
                                Log.w(TAG, "     ${if (it.isBrowsable) "📂" else "▶"} ${d.title}" +
                                    "  [${d.mediaId}]")
                            }
                            next("여기까지 읽었다 — ★이 앱은 라이브러리를 열어 준다★")
                        }
                        override fun onError(id: String) = next("목록 읽기 실패($id)")
                    })
                }.onFailure { next("subscribe 실패: $it") }
            }
            override fun onConnectionFailed() = next("❌ 연결 거부 — 허용 목록에 없다(오토·웨어만 받는 앱이다)")
            override fun onConnectionSuspended() = next("연결 끊김")
        }, null)
        runCatching { mb.connect() }.onFailure { next("connect 실패: $it") }
        // The timeout is not cancelled on success; when it fires later, done is already true and
        // it does nothing.
        handler.postDelayed({ next("응답 없음(8초)") }, 8000)
    }
}
