package com.torvinor.launcher

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The weather tile's data: Open-Meteo without a KMA key, the KMA forecast with one, kept across a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class WeatherTest {
    private fun at(lat: Double, lon: Double) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        idle(1100)   // the launcher asks for at most one location a second
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    @Test
    fun openMeteoWithoutKeyThenKmaWithKeyAndTheSavedValueAfterARestart() {
        local.Stubs.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        at(37.5663, 126.9779); idle()
        waitFor { Weather.now?.tempC == 3.4 }
        assertEquals(listOf(3.4, -1.2, 6.1), Weather.now!!.let { listOf(it.tempC, it.tmn, it.tmx) })
        assertEquals("흐림", Weather.now!!.label)

        // a rejected key keeps the last value
        DashConfig(app).kmaKey = "not-a-registered-key"
        at(35.1150, 129.0420); idle(); Thread.sleep(1000); idle()
        assertEquals(3.4, Weather.now!!.tempC)

        DashConfig(app).kmaKey = "kma-hub-key"
        Weather::class.java.getDeclaredField("nextAt").apply { isAccessible = true }.setLong(Weather, 0L)
        at(35.1151, 129.0422); idle()
        waitFor { Weather.now?.tempC == 9.1 }
        assertEquals("비", Weather.now!!.label)
        assertEquals(80, Weather.now!!.pop)

        // the process ends; the next start shows the saved value before any new fetch
        Weather::class.java.getDeclaredField("now").apply { isAccessible = true }.set(Weather, null)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(9.1, Weather.now!!.tempC)
    }
}
