/*
 * Reads the notifications posted on the xteleport_alerts channel, with permission granted in
 * setUp, and checks their titles in two cases. One case is a wanted connection found down when the
 * main screen launches. The other is new server keys found by RemoteConfigSync.check.
 */
package org.amnezia.awg.util

import android.Manifest
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.fragment.MainScreenDriver
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.worker.RemoteConfigSync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemAlertsTest {
    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun close() = MainScreenDriver.close()

    private fun alertTitles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "xteleport_alerts" }
        .map { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString() }

    @Test
    fun aWantedConnectionThatIsDownIsReportedAsDropped() {
        MainScreenDriver.prefs().edit().putBoolean("is_first_run_done", true).putBoolean("user_wants_connect", true).commit()
        MainScreenDriver.launch()
        // distinct() allows the drop alert to be posted more than once while still requiring it to
        // be the only kind.
        assertEquals(listOf(app.getString(R.string.notif_connection_drop_title)), alertTitles().distinct())
    }

    @Test
    fun keysNewOnTheServerAreAnnounced() = runBlocking {
        MainScreenDriver.register(signIn = true)
        // What RemoteConfigWorker runs on its schedule.
        RemoteConfigSync.check(app)
        assertEquals(listOf(app.getString(R.string.notif_key_update_title)), alertTitles())
    }
}
