/*
 * Checks the daily connection allowance chosen by secondsFor and the per-day key built from a
 * timestamp.
 */
package org.amnezia.awg.util

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyTimeLimitTest {
    @Test
    fun unlimitedWinsOverGuestAndGuestGetsLessThanRegistered() {
        // Unlimited wins even for a guest. Otherwise a guest gets 600 s and a registered user 1200
        // s.
        assertEquals(DailyTimeLimit.UNLIMITED_SECONDS, DailyTimeLimit.secondsFor(hasUnlimitedXpn = true, isGuest = true))
        assertEquals(10 * 60, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = true))
        assertEquals(20 * 60, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = false))
    }

    @Test
    fun dayKeyIsTheLocalDate() {
        // Calendar.getInstance uses the default time zone, so noon built here must give that same
        // local day's key in year-month-day form.
        val noon = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 12, 0, 0) }.timeInMillis
        assertEquals("2026-03-05", DailyTimeLimit.dayKey(noon))
    }
}
