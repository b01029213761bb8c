package com.torvinor.launcher

import org.junit.Assert.assertEquals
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
        local.Stubs.start(); Streams.register()
        DashConfig(app).apply { radio = true; tv = true }
        Radio.stop(); Tv.stop()
    }

    @Test
    fun radioPlaysThroughRedirectAndPlaylistStopsAndStepsAndReportsMms() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("radio"); idle()
        val page = views(home.window.decorView).filterIsInstance<RadioPage>().single()
        Radio.toggle(home, Radio.stations(home).first { it.id == "kbs1radio" })
        waitFor { Radio.state == Radio.PLAYING }
        assertTrue("재생 중" in texts(page))
        assertTrue(Radio.sessionId != 0)
        Radio.toggle(home, Radio.current!!); idle()
        assertTrue("정지됨" in texts(page))

        Radio.step(home, +1); waitFor { Radio.state != Radio.LOADING }
        assertEquals("kbs2radio", Radio.current!!.id)
        Radio.add(home, "옛 방송", "mms://old.example/live")
        Radio.toggle(home, Radio.stations(home).first { it.name == "옛 방송" }); idle()
        assertTrue(texts(page).any { it.contains("mms") })
    }

    @Test
    fun tvChannelsResolveThroughKbsNaverMbnAndDirectAndFullScreenClosesOnStop() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.show("tv"); idle()
        Tv.add(home, "YTN", "naver:ytn")
        for (name in listOf("KBS 1TV", "YTN", "MBN", "EBS 1")) {
            Tv.toggle(home, Tv.channels(home).first { it.name == name })
            waitFor { Tv.state == Tv.PLAYING }
            assertEquals(name, Tv.current!!.name)
        }
        assertTrue(TvFullActivity.open(home))
        val full = Robolectric.buildActivity(TvFullActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Tv.stop(); idle()
        assertTrue(full.isFinishing)
    }
}
