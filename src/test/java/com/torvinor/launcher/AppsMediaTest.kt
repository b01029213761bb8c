/*
 * Drives HomeActivity under Robolectric at a 1920×720 landscape size and checks the app grid, the
 * dock and media control. Apps are faked by launcher ResolveInfo entries, and each launch is read
 * back from the next started activity. Every step that posts work is followed by idle, which
 * advances the main looper's clock so posted callbacks run before the assertions. The media tests
 * hand in a MediaController built over a proxy binder that records which transport methods the
 * dock calls.
 */
package com.torvinor.launcher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Binder
import android.os.IBinder
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy
import java.time.Duration

/** The app grid, the dock's pins and nav button, and the player controls, from HomeActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class AppsMediaTest {
    /**
     * Advances the paused main looper by a simulated 1.2 s by default, running everything posted
     * within that time.
     */
    private fun idle(ms: Long = 1200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    /**
     * single() fails the test if the window holds anything other than exactly one DockBar.
     */
    private fun dock(a: HomeActivity) = views(a.window.decorView).filterIsInstance<DockBar>().single()

    /**
     * Registers a launcher activity named pkg + ".Main" with the given label, so package queries
     * for MAIN/LAUNCHER return it.
     */
    private fun install(pkg: String, label: String) {
        val ai = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ai })
    }

    @Test
    fun appGridLaunchesAndPinsToTheDockAndTheNavButtonOpensTheNavApp() {
        // Set before the activity starts so the dock shows pinned apps from the first layout.
        DashConfig(app).dockApps = true
        install("com.example.zoo", "Zoo"); install("com.example.tmap", "T map"); install("com.example.music", "music")
        val a = start()
        a.show("apps"); idle()
        val grid = views(a.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is AppAdapter }
        val cells = views(grid).filterIsInstance<TextView>()
        // Expects the grid sorted by label regardless of case: music, T map, Zoo.
        assertEquals(listOf("music", "T map", "Zoo"), cells.map { it.text.toString() })
        // first run: the dock was seeded from the usual apps
        assertEquals(listOf("music", "T map"), views(dock(a)).filter { it.contentDescription in listOf("music", "T map", "Zoo") }.map { it.contentDescription })

        (cells[2].parent as View).performClick()
        assertEquals("com.example.zoo.Main", shadowOf(app).nextStartedActivity.component!!.className)
        (cells[2].parent as View).performLongClick(); idle()
        // A long press pins the app under the key "package/activity class".
        assertTrue(Dock(app).isPinned("com.example.zoo/com.example.zoo.Main"))
        views(dock(a)).first { it.contentDescription == "Zoo" }.performClick()
        assertEquals("com.example.zoo.Main", shadowOf(app).nextStartedActivity.component!!.className)

        // With no navigation app chosen, the nav button picks the installed "T map" app.
        views(dock(a)).first { it.contentDescription == "내비게이션" }.performClick()
        assertEquals("com.example.tmap.Main", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theNavButtonOpensTheAppChosenInTheSettingsAndAutoBringsBackDetection() {
        install("com.example.zoo", "Zoo"); install("com.example.tmap", "T map")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        fun choose(label: String) {
            val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            (views(set.window.decorView).first { it is TextView && it.text.startsWith("내비 앱") }.parent as View)
                .let { views(it).filterIsInstance<android.widget.Button>().single().performClick() }
            // The button opens a list dialog, and the item whose label matches is clicked.
            val items = ShadowAlertDialog.getLatestAlertDialog().listView
            shadowOf(items).performItemClick((0 until items.count).first { items.getItemAtPosition(it) == label }); idle()
            // Restarts the home activity so it picks up the setting that was just saved.
            home.pause().stop().restart().start().resume(); idle()
        }
        choose("Zoo")
        views(dock(home.get())).first { it.contentDescription == "내비게이션" }.performClick()
        assertEquals("com.example.zoo.Main", shadowOf(app).nextStartedActivity.component!!.className)
        // Choosing 자동 goes back to detection, so the nav button again opens "T map".
        choose("자동")
        views(dock(home.get())).first { it.contentDescription == "내비게이션" }.performClick()
        assertEquals("com.example.tmap.Main", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAppInstalledWhileTheLauncherRunsShowsWhenItComesBack() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        install("com.example.late", "Late")
        // The app is installed after the first setup, so it shows only once the restart lets the
        // launcher reload its list.
        home.pause().stop().restart().start().resume(); idle()
        home.get().show("apps"); idle()
        val grid = views(home.get().window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is AppAdapter }
        assertTrue("Late" in texts(grid))
    }

    @Test
    fun nowPlayingReachesDockAndDriveCardAndControlsReachTheSession() {
        // a player's session as the host hands it over: its controller records the commands it is sent
        val calls = ArrayList<String>()
        // The proxy answers boolean, int and long calls with zero values and IBinder calls with a
        // new Binder. Every other method name is recorded and answered with null.
        val iface = Class.forName("android.media.session.ISessionController")
        val binder = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, _ ->
            when (m.returnType) {
                java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L
                IBinder::class.java -> Binder()
                else -> { calls += m.name; null }
            }
        }
        // Builds a session token around the proxy through its (int, ISessionController)
        // constructor.
        val token = MediaSession.Token::class.java.getDeclaredConstructor(Integer.TYPE, iface).newInstance(0, binder)
        val controller = MediaController(app, token)
        shadowOf(controller).apply {
            setPackageName("com.example.player")
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 30_000, 1f).build())
        }
        // Registers the controller as an active session, which the launcher is expected to find on
        // start.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val a = start()
        val texts = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue("Song · Band" in texts)
        a.show("drive"); idle()
        assertTrue(views(a.window.decorView).filterIsInstance<MediaCard>().single().let { c -> views(c).any { it is TextView && it.text == "Song" } })

        // The state is PLAYING, so play/pause should send pause, then next and previous follow.
        for (d in listOf("재생/일시정지", "다음 곡", "이전 곡")) views(dock(a)).first { it.contentDescription == d }.performClick()
        idle()
        // Other recorded calls are filtered out, and play is kept in the filter so a wrong play
        // call would fail the check.
        assertEquals(listOf("pause", "next", "previous"), calls.filter { it in listOf("pause", "next", "previous", "play") })
    }

    @Test
    fun withNoSessionTheMediaKeysGoOutAsKeyEvents() {
        val a = start()
        views(dock(a)).first { it.contentDescription == "다음 곡" }.performClick()
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        // One tap should dispatch two media key events, both with KEYCODE_MEDIA_NEXT.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), keys.map { it.keyCode })
    }
}
