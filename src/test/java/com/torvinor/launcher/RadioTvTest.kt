/*
 * Plays radio stations and TV channels from HomeActivity against the local stub servers and
 * registered stream handlers. setUp turns both pages on in DashConfig and stops Radio and Tv,
 * whose playback state is shared across tests. Starting playback is asynchronous, so tests wait on
 * Radio.state or Tv.state before reading the page texts or the current station. The last test
 * checks that the dock's track buttons and the media actions step through stations and channels
 * while one is playing.
 */
package com.torvinor.launcher

import android.view.SurfaceView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Radio and TV pages from HomeActivity, resolving through the stream stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class RadioTvTest {

    @Before
    fun setUp() {
        // Streams.register must run before any station or channel URL is resolved.
        local.Stubs.start(); Streams.register()
        DashConfig(app).apply { radio = true; tv = true }
        Radio.stop(); Tv.stop()
    }

    @Test
    fun radioPlaysThroughRedirectAndPlaylistStopsAndStepsAndReportsMms() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("radio"); idle()
        val page = views(home.window.decorView).filterIsInstance<RadioPage>().single()
        // toggle starts a station when it is not the one playing.
        Radio.toggle(home, Radio.stations(home).first { it.id == "kbs1radio" })
        waitFor { Radio.state == Radio.PLAYING }
        assertTrue("재생 중" in texts(page))
        // A non-zero sessionId shows that the player was really set up.
        assertTrue(Radio.sessionId != 0)
        // Toggling the current station again stops it, and the page shows that at once.
        Radio.toggle(home, Radio.current!!); idle()
        assertTrue("정지됨" in texts(page))

        // Stepping by +1 moves to the next station in the list; the wait ends once loading has
        // finished either way.
        Radio.step(home, +1); waitFor { Radio.state != Radio.LOADING }
        assertEquals("kbs2radio", Radio.current!!.id)
        Radio.add(home, "옛 방송", "mms://old.example/live")
        Radio.toggle(home, Radio.stations(home).first { it.name == "옛 방송" }); idle()
        // The page reports that an mms URL cannot be played.
        assertTrue(texts(page).any { it.contains("mms") })
        // a logo not cached yet is fetched in the background and shown from then on
        val logo = Radio.Station("u_logo", "로고 방송", "http://radio.example/logo", 0, "https://tile.openstreetmap.org/1/0/0.png")
        // The first get() for an uncached logo returns null and starts the download.
        assertNull(RadioLogo.get(home, logo, 64))
        waitFor { RadioLogo.get(home, logo, 64) != null }
        assertNotNull(RadioLogo.get(home, logo, 64))
    }

    @Test
    fun tvChannelsResolveThroughKbsNaverMbnAndDirectAndFullScreenClosesOnStop() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("tv"); idle()
        // The added channel uses the naver: form of address, resolved differently from the KBS,
        // MBN and direct channels.
        Tv.add(home, "YTN", "naver:ytn")
        for (name in listOf("KBS 1TV", "YTN", "MBN", "EBS 1")) {
            Tv.toggle(home, Tv.channels(home).first { it.name == name })
            // Each channel must reach PLAYING before the next one is toggled.
            waitFor { Tv.state == Tv.PLAYING }
            assertEquals(name, Tv.current!!.name)
            assertEquals(Tv.PLAYING, Tv.state)
        }
        // The single SurfaceView's fake holder lets the test fire surface callbacks by hand.
        fun surface(root: View) = shadowOf(views(root).filterIsInstance<SurfaceView>().single()).fakeSurfaceHolder
        val pageSurface = surface(home.window.decorView).apply { callbacks.forEach { it.surfaceCreated(this) } }
        // open returns true when it starts the full-screen activity, which is then built from that
        // intent.
        assertTrue(TvFullActivity.open(home))
        val full = Robolectric.buildActivity(TvFullActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val fullSurface = surface(full.window.decorView).apply { callbacks.forEach { it.surfaceCreated(this) } }
        // the launcher stops behind the full screen and its page surface goes; the video stays on the full screen
        pageSurface.callbacks.forEach { it.surfaceDestroyed(pageSurface) }
        // Once the page surface is destroyed, video output must already belong to the full-screen
        // holder.
        assertSame(fullSurface, Tv.holder)
        Tv.stop(); idle()
        // Stopping TV finishes the full-screen activity.
        assertTrue(full.isFinishing)
    }

    @Test
    fun whileRadioOrTvPlaysTheDockAndVoiceStepTheStationOrChannel() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get(); idle()
        fun press(d: String) = views(home.window.decorView).first { it.contentDescription == d }.performClick()
        val stations = Radio.stations(home)
        Radio.play(home, stations[0]); waitFor { Radio.state == Radio.PLAYING }
        // each step starts the next station at once, which then counts as playing
        press("다음 곡"); assertEquals(stations[1].id, Radio.current!!.id)
        // act("media:prev") steps back just like the dock's "previous" button.
        home.act("media:prev"); assertEquals(stations[0].id, Radio.current!!.id)
        // Stepping back from the first station wraps around to the last.
        press("이전 곡"); assertEquals(stations.last().id, Radio.current!!.id)
        Radio.stop()
        val channels = Tv.channels(home)
        Tv.play(home, channels[0]); waitFor { Tv.state == Tv.PLAYING }
        // With TV playing, the same media action steps channels instead of stations.
        home.act("media:next"); assertEquals(channels[1].id, Tv.current!!.id)
        Tv.stop()
    }
}
