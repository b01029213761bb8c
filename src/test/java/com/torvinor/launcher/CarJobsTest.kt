/*
 * Drives HomeActivity and the screens it opens under Robolectric against the simulated car SDK.
 * The tests check that car values reach the tiles, dock and cluster, and that taps write commands
 * back to the car. Each test that calls start() first pushes every key in car.properties through
 * AbsBYDAutoDevice.simulate, which overwrites whatever an earlier test left, then builds the
 * activity and runs the main looper. Views are found by walking the decor view with views() and
 * matching type, tag, contentDescription or text. After every action the looper is idled so posted
 * work lands before the assertions read AbsBYDAutoDevice.value, VehicleData.last, DashConfig or
 * the log tags.
 */
package com.torvinor.launcher

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.bydauto.AbsBYDAutoDevice
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The car jobs, from HomeActivity with the car stand-in of stubs/ behind the car SDK. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class CarJobsTest {
    /**
     * This member shadows the top-level idle() from Host inside the class, so a bare idle() here
     * advances the main looper 1200 ms of virtual time instead of 300.
     */
    private fun idle(ms: Long = 1200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** The car's values from stubs/car.properties, whatever an earlier test left in the stand-in. */
    private fun start(): HomeActivity {
        // Each property value is parsed as a Double before simulate, so a non-numeric entry makes
        // start() throw, and a missing resource fails at load.
        java.util.Properties().apply { load(CarJobsTest::class.java.getResourceAsStream("/car.properties")) }
            .forEach { (k, v) -> AbsBYDAutoDevice.simulate(k as String, (v as String).toDouble()) }
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // the work it posted before any test looks at the views.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    }
    /**
     * first() throws NoSuchElementException when no view carries that description, which fails the
     * test at the lookup rather than at a later assert.
     */
    private fun byDesc(a: Activity, d: String) = views(a.window.decorView).first { it.contentDescription == d }
    /** The car page's tile of fn, scrolling the grid down until it is laid out; null when the grid has none. */
    private fun carTile(a: Activity, fn: CarFn): CarTile? {
        // single() requires exactly one CarPage in the tree, and its first child must be the
        // RecyclerView or the cast throws.
        val grid = views(a.window.decorView).filterIsInstance<CarPage>().single().getChildAt(0) as RecyclerView
        // Scrolling back to position 0 first makes each search cover the whole list, whatever
        // position an earlier call left the grid at.
        grid.scrollToPosition(0); idle(100)
        // The RecyclerView only holds views for the rows it has laid out, so the grid is stepped
        // down; 30 steps of 300 px reach about 9000 px, and a tile further down reads as null,
        // just like one the grid does not offer.
        repeat(30) {
            views(grid).filterIsInstance<CarTile>().firstOrNull { it.fn == fn }?.let { return it }
            grid.scrollBy(0, 300); idle(100)
        }
        return null
    }
    /**
     * Child index 3 of a CarTile is taken as the state label; a different child order would throw
     * ClassCastException or read the wrong text.
     */
    private fun stateText(t: CarTile) = (t.getChildAt(3) as TextView).text.toString()

    @Test
    fun startShowsPageStripInPageOrderAndTheDock() {
        val a = start()
        // Page-strip labels are the TextViews whose tag is a String, and they must match
        // DashConfig's page order mapped to labels, element by element.
        val labels = views(a.window.decorView).filter { it.tag is String }.map { (it as TextView).text.toString() }
        val cfg = DashConfig(a)
        assertEquals(cfg.pageOrder().map { cfg.pageLabel(it) }, labels)
        assertTrue(views(a.window.decorView).any { it is DockBar })
        // VehicleData.last must already hold the simulated state of charge once start() has idled.
        assertEquals(76.5f, VehicleData.last.socPct)
    }

    @Test
    fun dashboardTilesFollowTheCarAndDragReordersAndSaves() {
        val a = start()
        val tiles = views(a.window.decorView).filterIsInstance<TileView>()
        // The assertion covers only the first three tiles of the default layout.
        assertEquals(listOf(Tile.CAR, Tile.SPEED, Tile.TEMP), tiles.take(3).map { it.tile })
        // A tyre value of 2.1 reaches VehicleData as 210 kPa, so the reading is scaled by 100 on
        // the way in.
        AbsBYDAutoDevice.simulate("soc", 31.0); AbsBYDAutoDevice.simulate("tyre0", 2.1); idle()
        assertEquals(31f, VehicleData.last.socPct)
        assertEquals(210f, VehicleData.last.tyreKpa!![0], 0.01f)

        // long press on TEMP, drag it onto SPEED, let go
        val list = tiles[0].parent as RecyclerView
        // Points 20 px inside each tile keep the touches within the views; x and y are positions
        // inside the RecyclerView, the same frame the events are sent in.
        val (sx, sy) = tiles[2].let { it.x + 20 to it.y + 20 }
        val (tx, ty) = tiles[1].let { it.x + 20 to it.y + 20 }
        // Every event of the gesture shares t0 as its down time, as one continuous touch requires.
        val t0 = SystemClock.uptimeMillis()
        fun ev(action: Int, x: Float, y: Float) = list.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x, y, 0))
        // The 800 ms hold after DOWN is long enough for the long press to start the drag before
        // any MOVE arrives.
        ev(MotionEvent.ACTION_DOWN, sx, sy); idle(800)
        // Ten MOVE steps interpolate from TEMP towards SPEED; at i = 5 the point is halfway
        // between the two tiles.
        for (i in 1..10) { ev(MotionEvent.ACTION_MOVE, sx + (tx - sx) * i / 10, sy + (ty - sy) * i / 10); idle(50) }
        ev(MotionEvent.ACTION_UP, tx, ty); idle()
        // Only enabled tiles are compared, and the inequality proves the saved order changed, not
        // where TEMP landed.
        val saved = DashConfig(a).load().filter { it.enabled }.map { it.tile }
        assertNotEquals(tiles.map { it.tile }, saved)

        // A second start() builds a fresh HomeActivity, which has to take its order from what the
        // drag saved.
        val again = start()
        val shown = views(again.window.decorView).filterIsInstance<TileView>().map { it.tile }
        // Only tiles laid out on screen are in the view tree, so just that many leading entries of
        // the saved order are compared.
        assertEquals(saved.take(shown.size), shown)
    }

    @Test
    fun carPageTapSwitchesTheCarAndDropsWhatTheCarNeverReports() {
        val a = start()
        a.show("car"); idle()
        // The tile's state text is checked before and after a click that writes to the car.
        val mirror = carTile(a, CarFn.MIRROR)!!
        assertEquals("펼침", stateText(mirror))
        mirror.performClick(); idle()
        assertEquals(1.0, AbsBYDAutoDevice.value("mirror"), 0.0)
        // The tile is looked up again after the click because the grid may rebind or replace the
        // view it showed before.
        assertEquals("접힘", stateText(carTile(a, CarFn.MIRROR)!!))

        val tone = carTile(a, CarFn.KEY_TONE)!!
        assertEquals("꺼짐", stateText(tone))
        tone.performClick(); idle()
        assertEquals("켜짐", stateText(carTile(a, CarFn.KEY_TONE)!!))
        // Switching the key tone must also log an announcement under the BeetleVoice tag.
        assertTrue(ShadowLog.getLogsForTag("BeetleVoice").any { it.msg.contains("keytone|켜기") })

        val head = carTile(a, CarFn.HEADLIGHT)!!
        assertEquals("AUTO", stateText(head))
        head.performClick(); idle()
        // A click on the headlight tile while it shows AUTO writes 3.0 to the simulated headlight
        // value.
        assertEquals(3.0, AbsBYDAutoDevice.value("headlight"), 0.0)

        // the stand-in car has no V2L: never reported, so it is not offered
        assertNull(carTile(a, CarFn.V2L))
    }

    @Test
    fun carFnActivityChoosesWhatTheCarPageShows() {
        // This test skips start(), so the car values are not reloaded from car.properties here.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle(); home.get().show("car"); idle()
        assertNotNull(carTile(home.get(), CarFn.TRUNK))
        val pick = Robolectric.buildActivity(CarFnActivity::class.java).setup().get()
        // The TRUNK label's parent is the row, and the single Switch in it toggles whether the car
        // page offers that function.
        val row = views(pick.window.decorView).first { it is TextView && it.text == CarFn.TRUNK.label }.parent as ViewGroup
        views(row).filterIsInstance<Switch>().single().performClick()
        // The pick is saved to DashConfig at once, with no need to close the picker.
        assertTrue(CarFn.TRUNK.id in DashConfig(pick).carHidden())
        // The home activity reads the hidden set again only after a pause and resume, so the tile
        // disappears only after that.
        home.pause().resume(); idle()
        assertNull(carTile(home.get(), CarFn.TRUNK))
    }

    @Test
    fun dockClimateAndCarButtonsSendCommandsAndShowTheReport() {
        val a = start()
        // The seat-heat glyph's badge shows the level loaded from car.properties; a click turns
        // heating off and clears the badge.
        val heat = byDesc(a, "운전석 열선 시트") as Glyph
        assertEquals("2", heat.badge)
        heat.performClick(); idle()
        assertEquals(0.0, AbsBYDAutoDevice.value("seatHeat1"), 0.0)
        assertNull(heat.badge); assertFalse(heat.active)

        val lock = byDesc(a, "도어 잠금/해제") as Glyph
        lock.performClick(); idle()
        // A lock tap writes 2.0 to lock2, and the glyph's kind flips to "unlock" to show the new
        // state.
        assertEquals(2.0, AbsBYDAutoDevice.value("lock2"), 0.0)
        assertEquals("unlock", lock.kind)

        byDesc(a, "운전석 온도 올림").performClick(); idle()
        // The temperature and fan buttons each send one step, and the results are read back from
        // the car value and from VehicleData.
        assertEquals(23.0, AbsBYDAutoDevice.value("acT1"), 0.0)
        byDesc(a, "풍량 올림").performClick(); idle()
        assertEquals(4, VehicleData.last.acWind)
    }

    @Test
    fun gearAndDriveModeChangesPlayTheirClips() {
        val a = start()
        // the host's SoundPool loads nothing by itself: report the clips loaded as the device would
        Clips.preload(a, GearVoice.CLIPS + ModeSound.CLIPS)
        // The pool is a private field read by reflection, so renaming it breaks this test.
        val pool = shadowOf(Clips::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Clips) as SoundPool)
        (GearVoice.CLIPS + ModeSound.CLIPS).forEach { pool.notifyResourceLoaded(it, true) }
        // gearCur and gear are separate keys: the first drives the gear voice, the second the
        // drive-mode sound.
        AbsBYDAutoDevice.simulate("gearCur", 2.0); idle()
        assertTrue(pool.wasResourcePlayed(R.raw.gear_d))
        AbsBYDAutoDevice.simulate("gear", 2.0); idle()
        assertTrue(pool.wasResourcePlayed(R.raw.mode_sport))
    }

    @Test
    fun seatPositionOpensTheAdjusterWhichMovesAnAxisAndShowsPercent() {
        val a = start()
        a.show("car"); idle()
        // Tapping the SEAT_POS1 tile opens an AlertDialog that holds one SeatAdjustView.
        carTile(a, CarFn.SEAT_POS1)!!.performClick(); idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val seat = views(dialog.window!!.decorView).filterIsInstance<SeatAdjustView>().single()
        val backrest = views(seat).filterIsInstance<TextView>().first { it.text == "등받이" }.parent as ViewGroup
        // The last ImageView in the backrest row is taken as the button that moves the axis up.
        views(backrest).filterIsInstance<ImageView>().last().performClick(); idle()
        assertEquals(41.0, AbsBYDAutoDevice.value("seatPos1_0"), 0.0)
        // The row's third child shows the axis as a percent, and 41 reads as 100% here.
        assertEquals("100%", (backrest.getChildAt(2) as TextView).text.toString())
        // The neutral button stores the current axes in SeatMemory; load(a, true, 1) must return
        // them with the backrest value first.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals(41, SeatMemory.load(a, true, 1)!![0])
    }

    @Test
    fun nightSettingSwitchesTheArtToNight() {
        val a = start()
        val root = a.window.decorView
        // The bitmap matches the decor view's size, and each draw lets the art check day or night
        // again.
        fun draw() = root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        draw()
        DashConfig(a).nightOverride = 1
        assertTrue(CarTheme.isNight(a))
        // The second draw is where the art notices nightOverride = 1 and logs the change under
        // BeetleArt.
        draw()
        assertTrue(ShadowLog.getLogsForTag("BeetleArt").any { it.msg.contains("주/야간 바뀜") })
    }

    @Test
    fun clusterShowsTheGaugesOnTheClusterDisplayAndFollowsDockQnxAndSettings() {
        // a new process binds the QNX service again
        QnxBridge::class.java.getDeclaredField("connected").apply { isAccessible = true }.setBoolean(null, false)
        // carCluster registers the QNX and cluster services and adds a second display before
        // HomeActivity exists, so the launcher finds them on startup.
        val qnx = carCluster()
        // The settings are saved before the activity is built: gauges on, background 6, panel 2
        // off, QNX view 4 linked to panel 1 and view 7 to panel 2.
        DashConfig(app).apply { clusterGauges = true; clusterBg = 6; togglePanel(2, false); mapClusterView(4, 1); mapClusterView(7, 2) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        // shown() is null unless the latest dialog is a ClusterScreen that is still showing.
        fun shown() = (ShadowDialog.getLatestDialog() as? ClusterScreen)?.takeIf { it.isShowing }
        val gaugeButton = byDesc(home.get(), "계기판 ⇄ 순정 계기판") as Glyph
        // The gauge dialog must sit on a display other than the default one.
        assertNotEquals(Display.DEFAULT_DISPLAY, shown()!!.display.displayId)
        assertEquals(Tile.SPEED, shown()!!.gauge.tile)
        assertNotEquals(Style.ink, shown()!!.gauge.cInk)   // dark text on the light 백지
        assertTrue(gaugeButton.active)

        // The gauge button toggles the screen and stores clusterGauges; a second click brings the
        // screen back.
        gaugeButton.performClick(); idle()
        assertNull(shown()); assertFalse(gaugeButton.active); assertFalse(DashConfig(app).clusterGauges)
        gaugeButton.performClick(); idle()
        assertNotNull(shown()); assertTrue(gaugeButton.active)

        // waitFor alternates real sleeps with looper idles, because the QNX push arrives through
        // the bound service rather than on the main looper alone.
        qnx.push(7); waitFor { shown() == null }   // linked to panel 2, which is off: the stock screen
        assertNull(shown())
        qnx.push(4); waitFor { shown() != null }   // panel 1
        assertNotNull(shown())
        // Switching to view 4 is recorded in clusterPrevMode.
        assertEquals(4, DashConfig(app).clusterPrevMode)

        // the colour changed on the settings screen shows on return
        byDesc(home.get(), "런처 설정").performClick(); home.pause()
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (views(set.window.decorView).first { it is TextView && it.text == "바탕색" }.parent as ViewGroup)
            .let { views(it).filterIsInstance<android.widget.Button>().single().performClick() }
        // The resume is where the cluster screen picks up the colour changed in settings, so its
        // ink matches Style.ink afterwards.
        home.resume(); idle()
        assertEquals(Style.ink, shown()!!.gauge.cInk)
    }
}
