package com.torvinor.launcher

import android.Manifest
import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.time.Duration

/**
 * The README's start: runs HomeActivity in Robolectric (the Android host here) at a 1920×720
 * car screen, fed by the car stand-in in stubs/ and standing at Seoul City Hall, with the web
 * stand-ins of stubs/local answering, prints the launcher's log and saves
 * target/home.png (with -Dstart.cluster=true also the cluster display as target/cluster.png). Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val port = local.Stubs.start(); Streams.register(); carCluster()
        ShadowSystemProperties.override("debug.adbkick.probe_port", local.Adbd().port.toString())
        val app = RuntimeEnvironment.getApplication()
        DashConfig(app).apply {
            updateUrl = "http://127.0.0.1:$port/updates.example/"
            System.getProperty("start.kakaoKey")?.let { kakaoKey = it }
            System.getProperty("start.kmaKey")?.let { kmaKey = it }
            System.getProperty("start.geminiKey")?.let { geminiKey = it }
            System.getProperty("start.radio")?.let { radio = it.toBoolean() }
            System.getProperty("start.tv")?.let { tv = it.toBoolean() }
            System.getProperty("start.voiceControl")?.let { voiceControl = it.toBoolean() }
            System.getProperty("start.cluster")?.let { clusterGauges = it.toBoolean() }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // the car stands at Seoul City Hall
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5665; longitude = 126.9780; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        System.getProperty("start.page")?.let { activity.show(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val root = activity.window.decorView
        val bm = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bm))   // a first drawing asks for the map tiles
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(bm))
        File("target/home.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/home.png (${root.width}x${root.height})")
        // the launcher's cluster, when it shows on the cluster display
        (ShadowDialog.getLatestDialog() as? Presentation)?.takeIf { it.isShowing }?.let { p ->
            val size = Point().also { p.display.getRealSize(it) }
            val v = p.window!!.decorView
            v.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, size.x, size.y)
            val cm = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(cm))
            File("target/cluster.png").outputStream().use { cm.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("cluster: target/cluster.png (${size.x}x${size.y})")
        }
    }
}
