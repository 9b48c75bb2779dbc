package org.amnezia.awg.util

import java.util.Calendar
import org.amnezia.awg.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DailyTimeLimitTest {
    @Test
    fun unlimitedWinsOverGuestAndGuestGetsLessThanRegistered() {
        assertEquals(DailyTimeLimit.UNLIMITED_SECONDS, DailyTimeLimit.secondsFor(hasUnlimitedXpn = true, isGuest = true))
        assertEquals(10 * 60, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = true))
        assertEquals(20 * 60, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = false))
    }

    @Test
    fun dayKeyIsTheLocalDate() {
        val noon = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 12, 0, 0) }.timeInMillis
        assertEquals("2026-03-05", DailyTimeLimit.dayKey(noon))
    }

    @Test
    fun runsOnTheAppsManifestAndResources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("org.amnezia.awg", app.packageName)
        assertTrue(app.getString(R.string.app_name).isNotBlank())
    }
}
