/*
 * Runs navigation under Robolectric: place search on NavPage, routing, guidance while simulated
 * GPS fixes move along the route, rerouting, map tile caching and the drive page. setUp starts the
 * local stub servers, grants fine location, enables the GPS provider and stops any guidance left
 * running, because Nav keeps its state in a shared object across tests. Positions enter only
 * through at(), which spaces fixes more than a second apart. Network work runs off the main
 * looper, so results are awaited with waitFor, which alternates real sleeps with looper idles.
 */
package com.torvinor.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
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
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Navigation against the Kakao, tile and camera stand-ins, with the car's location simulated. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class NavTest {
    /**
     * kmh is converted to m/s for Location.speed: the default 30 km/h gives about 8.33 m/s.
     */
    private fun at(lat: Double, lon: Double, kmh: Float = 30f) {
        idle(1100)   // the launcher takes at most one location a second
        // Setting both wall time and elapsedRealtimeNanos makes the fix look current to code that
        // checks its age.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; speed = kmh / 3.6f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The idle afterwards delivers the fix to the listeners.
        idle()
    }

    @Before
    fun setUp() {
        // The stub servers must run before any search, route, camera or tile request is made.
        local.Stubs.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Nav is shared by every test in the process, so guidance left by an earlier test is ended
        // first.
        Nav.stop()
    }

    @Test
    fun searchRouteGuideWarnRerouteAndArrive() {
        // The keys are set before any page or download reads them.
        DashConfig(app).apply { kakaoKey = "kakao-rest-key"; camApiKey = "cam-key"; camWarnOn = true }
        // download returns how many cameras it loaded with that key.
        assertEquals(4, SpeedCam.shared(app).download("cam-key"))
        // 1.3 km east of the camera at 역삼역, two cells away: inside a 1.5 km radius
        assertEquals(listOf("테헤란로 역삼역"), SpeedCam.shared(app).near(37.5012, 127.0543, 1500.0).map { it.place })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A first fix is given before the nav page opens, so search distances are measured from
        // this point.
        at(37.5665, 126.9780)
        home.show("nav"); idle()
        val page = views(home.window.decorView).filterIsInstance<NavPage>().single()
        // Results arrive in the background, so the test waits until a row headed by the place name
        // appears.
        page.search("서울역"); waitFor { texts(page).any { it.startsWith("서울역 ·") } }
        // Result rows are the clickable LinearLayouts, taken in the order the page lists them.
        val rows = views(page).filterIsInstance<LinearLayout>().filter { it.hasOnClickListeners() }
        assertTrue(texts(rows[0])[0].startsWith("서울역 · 1.5 km"))
        assertTrue(texts(rows[1])[0].startsWith("서울역 공영주차장"))

        // Clicking the first result asks for a route and starts guidance once it comes back.
        rows[0].performClick(); waitFor { Nav.guiding }
        val route = Nav.progress!!.route
        assertEquals("서울역", route.dest.name)
        val start = Nav.progress!!.remainM
        // drive along the route: progress, spoken guides and the camera ahead
        for (i in listOf(20, 60, 100, 140, 180, 220)) at(route.lat(i * route.size / 300), route.lon(i * route.size / 300))
        // The preceding fixes sit at points i*size/300 for i from 20 to 220, about the first three
        // quarters of the route, so the remaining distance has to shrink.
        assertTrue(Nav.progress!!.remainM < start)
        assertTrue(ShadowLog.getLogsForTag("BeetleLauncher").any { it.msg.startsWith("단속 카메라") })
        assertTrue(ShadowLog.getLogsForTag("BeetleVoice").any { it.msg.contains("500미터 앞 목적지") })

        // off the route for more than 8 s (the code's clock): a new route from where the car is
        at(37.5600, 126.9900); Thread.sleep(8200); at(37.5600, 126.9900)
        // The 8.2 s real sleep between two off-route fixes is needed because the off-route timer
        // runs on the wall clock, not the looper's.
        waitFor { Nav.progress?.route?.origin?.lat == 37.56 }
        assertEquals(37.56, Nav.progress!!.route.origin.lat, 1e-9)

        val dest = Nav.progress!!.route
        // A fix at the route's last point with speed 0 ends guidance and logs the arrival.
        at(dest.lat(dest.size - 1), dest.lon(dest.size - 1), 0f)
        assertFalse(Nav.guiding)
        assertTrue(ShadowLog.getLogsForTag("BeetleNav").any { it.msg.startsWith("도착") })
        // The arrival records the destination in the frequent places exactly once.
        assertEquals(1, NavPlaces(app).frequent().count { it.name == "서울역" })
    }

    @Test
    fun rerouteLeavesPassedStopsOutAndAStopMeanwhileHolds() {
        DashConfig(app).kakaoKey = "kakao-rest-key"
        var r: Nav.Route? = null
        // The route runs through one stop between origin and destination.
        Nav.route(app, Nav.Place("시청", "", 37.5665, 126.9780), Nav.Place("서울역", "", 37.5547, 126.9706),
            listOf(Nav.Place("숭례문", "", 37.5600, 126.9753))) { x, _ -> r = x }
        waitFor { r != null }
        val route = r!!
        // the car is off the last leg, past the stop, as long as it takes (8 s off, 20 s since the last reroute)
        val off = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.55735; longitude = 126.97495 }
        // Reroutes are counted from the BeetleNav log lines.
        fun reroutes() = ShadowLog.getLogsForTag("BeetleNav").count { it.msg.startsWith("경로 이탈") }
        Nav.start(route)
        // The off-route fix is fed repeatedly for up to 40 s until Nav swaps in a new Route
        // object; !== compares identity, since any replacement counts.
        waitFor(400) { Nav.onLocation(app, off); Nav.progress?.route !== route }
        assertEquals(37.55735, Nav.progress!!.route.origin.lat, 1e-9)
        // The new route starts at the car's fix and no longer includes the stop it has passed.
        assertEquals(emptyList<Nav.Place>(), Nav.progress!!.route.vias)

        // guidance ended while the next reroute is on its way stays ended
        Nav.start(route)
        val before = reroutes()
        // The loop waits until a reroute has started, and the stop below lands while that request
        // is still on its way.
        waitFor(400) { Nav.onLocation(app, off); reroutes() > before }
        Nav.stop()
        // For about two seconds this gives the pending reroute a chance to switch guidance back
        // on; it must stay off.
        waitFor(20) { Nav.guiding }
        assertFalse(Nav.guiding)
    }

    @Test
    fun emptySearchAndMissingKeyAndRejectedKeyShowTheirMessages() {
        DashConfig(app).kakaoKey = "kakao-rest-key"
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("nav"); idle()
        val page = views(home.window.decorView).filterIsInstance<NavPage>().single()
        // A blank query is refused at once, with no request, so no wait is needed.
        page.search("  "); assertTrue("검색어를 넣으세요" in texts(page))
        DashConfig(app).kakaoKey = "wrong"
        // A key the server rejects is only known after the request returns, so this message is
        // awaited.
        page.search("서울역"); waitFor { texts(page).any { it.startsWith("카카오 키가 거부") } }
        assertTrue(texts(page).any { it.startsWith("카카오 키가 거부") })
        DashConfig(app).kakaoKey = ""
        // An empty key is caught before any request and shows the message asking for the Kakao
        // REST key.
        page.search("서울역"); assertTrue(texts(page).any { it.contains("카카오 REST 키") })
    }

    @Test
    fun mapTilesComeFromTheServerOnceThenFromTheCache() {
        // The map is laid out by hand at 400 x 300 and given a fallback location, so it can draw
        // tiles with no GPS fix.
        val map = NavPage.MapView(app).apply { layout(0, 0, 400, 300); setFallback(Location("x").apply { latitude = 35.1151; longitude = 129.0422 }) }
        fun draw() = map.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
        // TileStub.served counts requests across all tests, so a copy taken now isolates the tiles
        // this test fetches.
        val before = HashMap(local.TileStub.served)
        draw(); waitFor { File(app.filesDir, "tiles").list()?.isNotEmpty() == true }
        // The extra sleep lets fetches still in flight finish before counting.
        Thread.sleep(500)
        val fetched = local.TileStub.served.filterKeys { it !in before }
        // Every tile fetched here must have been served exactly once.
        assertTrue(fetched.isNotEmpty() && fetched.values.all { it == 1 })
        draw(); Thread.sleep(300)
        // The second draw must not ask the server for anything new, because the files written to
        // the tiles directory serve it.
        assertEquals(fetched, local.TileStub.served.filterKeys { it !in before })
        assertTrue(File(app.filesDir, "tiles").list()!!.size >= fetched.size)
    }

    @Test
    fun drivePageShowsTheGuidanceAndOpensTheNavAppWithoutAKey() {
        DashConfig(app).kakaoKey = "kakao-rest-key"
        var r: Nav.Route? = null
        Nav.route(app, Nav.Place("시청", "", 37.5665, 126.9780), Nav.Place("서울역", "", 37.5547, 126.9706)) { x, _ -> r = x }
        waitFor { r != null }
        // Guidance starts while the key is set; clearing the key afterwards tests that the drive
        // page still opens a navigation app.
        Nav.start(r!!)
        DashConfig(app).kakaoKey = ""
        // A launcher entry is registered so that the tap on the map has an installed app to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.navi"; name = "Nav"; nonLocalizedLabel = "navi"; applicationInfo = ApplicationInfo() }
        })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("drive"); idle()
        val drive = views(home.window.decorView).filterIsInstance<DrivePage>().single()
        assertTrue(texts(drive).any { it.startsWith("서울역 근처") || it.contains("남은") })
        (views(drive).filterIsInstance<NavPage.MapView>().single().parent as View).performClick()
        assertEquals("Nav", shadowOf(app).nextStartedActivity.component!!.className)
    }
}
