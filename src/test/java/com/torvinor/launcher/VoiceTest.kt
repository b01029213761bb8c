package com.torvinor.launcher

import android.Manifest
import android.hardware.bydauto.AbsBYDAutoDevice
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Voice control from the mic button, with the Gemini stand-in choosing the actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class VoiceTest {
    /**
     * Finds the mic button by its content description; first throws if it is missing.
     */
    private fun mic(h: HomeActivity) = views(h.window.decorView).first { it.contentDescription == "음성 명령" }

    @Before
    fun setUp() {
        local.Stubs.start(); Streams.register()
        DashConfig(app).apply { voiceControl = true; geminiKey = "gemini-key"; kakaoKey = "kakao-rest-key" }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // Nav is shared across tests, so leftover guidance would let waitFor { Nav.guiding } pass
        // before the command ran.
        Nav.stop()
    }

    @Test
    fun typedCommandsCarryOutTheirActions() {
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits past a second because the launcher takes at most one location a second; otherwise
        // the location below could be dropped.
        idle(1100)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5665; longitude = 126.978; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Vent off and window open give the commands something to change. The idle lets the
        // launcher's listeners see both values.
        AbsBYDAutoDevice.simulate("seatVent1", 0.0); AbsBYDAutoDevice.simulate("window", 100.0); idle(1100)
        // The radio must be playing for "라디오 꺼줘" to have anything to stop.
        Radio.play(h, Radio.stations(h).first()); idle()

        mic(h).performLongClick(); idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("통풍 켜줘")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { AbsBYDAutoDevice.value("seatVent1") == 1.0 }
        assertEquals(1.0, AbsBYDAutoDevice.value("seatVent1"), 0.0)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("seatvent:on"))

        h.command("창문 닫아"); waitFor { AbsBYDAutoDevice.value("window") == 0.0 }
        assertEquals(0.0, AbsBYDAutoDevice.value("window"), 0.0)
        h.command("라디오 꺼줘"); waitFor { Radio.state == Radio.STOPPED }
        assertEquals(Radio.STOPPED, Radio.state)
        h.command("다음 곡"); waitFor { shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.isNotEmpty() }
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents[0].keyCode)
        h.command("서울역으로 가자"); waitFor { Nav.guiding }
        assertEquals("서울역", Nav.progress!!.route.dest.name)
        h.command("앱 목록"); waitFor { views(h.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().any { it.adapter is AppAdapter && it.isShown } }
        assertTrue(views(h.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().any { it.adapter is AppAdapter && it.isShown })
    }

    @Test
    fun aRecordedCommandGetsTheUnclearReplyAndNoKeySaysWhatIsMissing() {
        // Each read fills the buffer with the repeating ramp i*37 % 2000 (for example, i = 60
        // gives 220) and sleeps 20 ms. Recording therefore runs in real time, and 700 ms yields
        // about 35 reads.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in off until off + n) a[i] = (i * 37 % 2000).toShort(); Thread.sleep(20); return n
            }
        })
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get(); idle()
        mic(h).performClick(); assertTrue(VoiceControl.recording)
        Thread.sleep(700)
        mic(h).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("모르겠") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("모르겠"))

        // With an empty key, the click records nothing. The toast is checked at once without
        // waitFor, so this message must be shown synchronously.
        DashConfig(app).geminiKey = ""
        mic(h).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("제미나이 키가 없다"))
    }

    @Test
    fun actionsOfEachKindAndUnknownIds() {
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get(); idle()
        // Starting both at 2 lets the steps below show that "off" goes to 0, an explicit level is
        // set as given, and "on" keeps the current level.
        AbsBYDAutoDevice.simulate("seatHeat1", 2.0); AbsBYDAutoDevice.simulate("headlight", 2.0); idle(1100)
        h.act("seatheat:off"); idle(1100)
        assertEquals(0.0, AbsBYDAutoDevice.value("seatHeat1"), 0.0)
        h.act("seatheat:2"); h.act("headlight:3"); idle(1100)
        assertEquals(2.0, AbsBYDAutoDevice.value("seatHeat1"), 0.0)
        assertEquals(3.0, AbsBYDAutoDevice.value("headlight"), 0.0)
        h.act("seatheat:on"); idle(1100)
        assertEquals(2.0, AbsBYDAutoDevice.value("seatHeat1"), 0.0)   // already on: stays at its level
        // An unknown id must be ignored without throwing, so the page:car that follows it still
        // takes effect.
        h.act("nosuchthing:on"); h.act("page:car")
        assertTrue(views(h.window.decorView).filterIsInstance<CarPage>().single().isShown)
        // vol:5 sets STREAM_MUSIC to exactly 5, not a relative step.
        h.act("vol:5")
        assertEquals(5, app.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        // No home is set in this test, so navcmd:home can only answer with the toast.
        h.act("navcmd:home")
        assertEquals("집이 정해지지 않았다", ShadowToast.getTextOfLatestToast())
    }
}
