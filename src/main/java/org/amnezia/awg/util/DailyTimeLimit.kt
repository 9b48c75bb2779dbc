/*
 * Gives the daily allowance in seconds for each tier, plus a yyyy-MM-dd day key in the default
 * time zone.
 */
package org.amnezia.awg.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DailyTimeLimit {
    const val GUEST_SECONDS = 10 * 60
    const val REGISTERED_FREE_SECONDS = 20 * 60
    const val AUTH_EXTENSION_SECONDS = 10 * 60
    /**
     * A negative sentinel that means no limit, not a duration.
     */
    const val UNLIMITED_SECONDS = -1

    fun dayKey(now: Long = System.currentTimeMillis()): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
    }

    /**
     * Unlimited takes precedence over guest, so (true, true) yields -1.
     */
    fun secondsFor(hasUnlimitedXpn: Boolean, isGuest: Boolean): Int {
        return when {
            hasUnlimitedXpn -> UNLIMITED_SECONDS
            isGuest -> GUEST_SECONDS
            else -> REGISTERED_FREE_SECONDS
        }
    }
}
