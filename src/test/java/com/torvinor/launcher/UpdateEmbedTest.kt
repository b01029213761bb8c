package com.torvinor.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.SystemClock
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowSystemProperties

/** Update through the update-server and adbd stand-ins, the ③ grants, and the app-embed page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class UpdateEmbedTest {
    /**
     * Made anew in setUp for every test and closed in tearDown, so commands recorded by one test
     * never show up in another.
     */
    private lateinit var adbd: local.Adbd

    @Before
    fun setUp() {
        val port = local.Stubs.start()
        DashConfig(app).updateUrl = "http://127.0.0.1:$port/updates.example/"
        adbd = local.Adbd()
        ShadowSystemProperties.override("debug.adbkick.probe_port", adbd.port.toString())
    }

    @After
    fun tearDown() { adbd.close(); local.UpdateStub.published.clear() }

    /**
     * Finds the first TextView that is not a Button and whose text equals label, takes its parent
     * as the row, and clicks the one Button in it. This throws if the label is absent, if the
     * parent is not a LinearLayout, or if the row holds no Button or more than one.
     */
    private fun press(a: SettingsActivity, label: String) =
        (views(a.window.decorView).first { it is TextView && it !is Button && it.text == label }.parent as LinearLayout)
            .let { row -> views(row).filterIsInstance<Button>().single().performClick() }
    /**
     * Gives the first TextView text starting with prefix, or null. Buttons are TextViews too, so a
     * button label with that prefix would also match.
     */
    private fun info(a: SettingsActivity, prefix: String) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.firstOrNull { it.startsWith(prefix) }

    @Test
    fun checkDownloadInstallThroughAdbThenTheInstallerAndWithoutAdbTheInstallerAtOnce() {
        // Makes canRequestPackageInstalls report true, and registers below an activity that takes
        // ACTION_VIEW for the APK type, so the install intent resolves.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val installer = ComponentName("com.example.installer", "Install")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/vnd.android.package-archive") })
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        press(set, "새 버전 확인"); waitFor { info(set, "새 버전 1.49") != null }
        press(set, "내려받기"); waitFor { info(set, "내려받음") != null }
        assertEquals("내려받음: beetle-1.49.apk", info(set, "내려받음"))

        press(set, "설치"); waitFor(200) { info(set, "설치창에서") != null }
        assertTrue(adbd.pushed.containsKey("/data/local/tmp/beetle-update.apk"))
        assertTrue(adbd.commands.any { it.contains("pm install -r -d /data/local/tmp/beetle-update.apk") })
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        adbd.close()
        val before = adbd.commands.size
        // Waits for both the status text and the started activity, since either can appear first.
        press(set, "설치"); waitFor { info(set, "설치창에서") != null && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertEquals(before, adbd.commands.size)
    }

    @Test
    fun theCheckOffersOnlyAVersionNewerThanThisBuild() {
        // The build's versionCode is 148, so a published 148 is not newer and must give "up to
        // date".
        @Suppress("DEPRECATION")
        assertEquals(148, app.packageManager.getPackageInfo(app.packageName, 0).versionCode)
        local.UpdateStub.published["latest.json"] = """{"versionCode": 148, "version": "1.48", "apk": "beetle-1.48.apk"}""".toByteArray()
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        press(set, "새 버전 확인"); waitFor { info(set, "최신 버전이다") != null }
        assertEquals("최신 버전이다", info(set, "최신 버전이다"))
        local.UpdateStub.published.clear()
        press(set, "새 버전 확인"); waitFor { info(set, "새 버전 1.49") != null }
        assertTrue(info(set, "새 버전 1.49 (149)") != null)
    }

    @Test
    fun fullAutomationGrantsThroughTheShell() {
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Waits until at least six shell commands have arrived; the lines below check two of them.
        press(set, "③ 완전 자동화"); waitFor { adbd.commands.size >= 6 }
        assertTrue(adbd.commands.any { it.startsWith("pm grant com.torvinor.launcher android.permission.RECORD_AUDIO") })
        assertTrue(adbd.commands.any { it.startsWith("cmd notification allow_listener com.torvinor.launcher/com.torvinor.launcher.MediaListener") })
    }

    @Test
    fun embedPageLaunchesThePackageOnItsDisplayAndTapsThroughTheShell() {
        DashConfig(app).apply { embedTest = true; embedPkg = "com.example.maps" }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.maps"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.maps"; name = "Map"; applicationInfo = ApplicationInfo() } })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("embed"); idle()
        // The page's first child must be its SurfaceView; the cast throws otherwise.
        val surface = views(home.window.decorView).filterIsInstance<EmbedPage>().single().getChildAt(0) as SurfaceView
        // the host's surface for the page's SurfaceView
        val old = shadowOf(surface).fakeSurfaceHolder
        // This holder returns a Surface backed by a SurfaceTexture. The same Surface is later
        // passed to AppEmbed.start.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { val s = Surface(SurfaceTexture(false)); override fun getSurface() = s }
        // The page's callbacks were registered on the old holder, so they are copied over before
        // the swap to fire on the new one.
        old.callbacks.forEach { holder.addCallback(it) }
        ShadowSurfaceView::class.java.getDeclaredField("fakeSurfaceHolder").apply { isAccessible = true }.set(shadowOf(surface), holder)
        // The surface change to 800×480 is what makes the page launch the package checked on the
        // next lines.
        holder.emitSurfaceChanged(0, 800, 480)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.example.maps", started.component?.packageName ?: started.`package`)
        val t = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120f, 80f, 0))
        waitFor { adbd.commands.any { it.contains("tap 120 80") } }
        assertTrue(adbd.commands.any { Regex("input -d \\d+ tap 120 80").containsMatchIn(it) })
        // started again for the same app (a new surface): its new launch is not force-stopped after
        val again = AppEmbed(app)
        assertTrue(again.start(holder.s, 800, 480, 160, "com.example.maps") && again.start(holder.s, 800, 480, 160, "com.example.maps"))
        // Gives a short window for any force-stop command to arrive; the next line asserts that
        // none did.
        waitFor(20) { adbd.commands.any { "am force-stop" in it } }
        assertFalse(adbd.commands.any { "am force-stop" in it })
    }
}
