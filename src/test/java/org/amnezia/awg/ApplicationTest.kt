/*
 * Robolectric tests of app startup, of worker scheduling on a signed-in restart, and of the daily
 * limit monitor. Each test polls with waitFor, which drains the main looper every 100 ms until its
 * condition holds or time runs out.
 */
package org.amnezia.awg

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.runBlocking
import androidx.work.WorkManager
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.ConfigTest
import org.amnezia.awg.util.DailyTimeLimit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    /** Lets the 1 s monitor loop tick while the main looper runs what it posts. */
    private fun waitFor(seconds: Int, done: () -> Boolean = { false }) {
        // This runs seconds * 10 steps of 100 ms each, so waitFor(5) idles the looper at most 50
        // times and returns early once done holds.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun startImportsTheBundledTunnels() = runBlocking {
        val names = (1..7).map { "client$it" } + "russia_moscow"
        waitFor(5) { runBlocking { Application.tunnelManager.getTunnels().map { it.name }.containsAll(names) } }
        assertTrue(Application.tunnelManager.getTunnels().map { it.name }.containsAll(names))
    }

    @Test
    fun aSignedInRestartSchedulesTheRemoteConfigWorker() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as Application
        // An authenticated session saved before onCreate makes the restart schedule the unique
        // RemoteConfigWorker; the test passes if any such work is not yet finished.
        XTeleportSession.manager.saveAuthenticated("token", User("1", "tester", null, false, null, null, null, null, null, null, null))
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RemoteConfigWorker").get()
        assertTrue(work.any { !it.state.isFinished })
    }

    @Test
    fun dailyLimitMonitorStopsAnUpTunnelAtTheGuestLimitUnlessExtendedToday() = runBlocking {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val today = DailyTimeLimit.dayKey()
        // Today's use is already at the guest limit, but an extension for today is recorded, so
        // the tunnel must stay up.
        prefs.edit().putBoolean("user_wants_connect", true).putString("last_date", today)
            .putInt("used_seconds", DailyTimeLimit.GUEST_SECONDS)
            .putString("auth_time_extension_day", today)
            .putInt("auth_time_extension_seconds", DailyTimeLimit.AUTH_EXTENSION_SECONDS).commit()
        val tunnel = Application.tunnelManager.create("client9", Config.parse(ConfigTest.CONF.byteInputStream()))
        tunnel.setStateAsync(Tunnel.State.UP)

        waitFor(3)
        assertEquals(Tunnel.State.UP, tunnel.state)

        // Removing only the extension day leaves the used seconds at the limit, so within five
        // seconds the monitor must stop the tunnel and clear user_wants_connect.
        prefs.edit().remove("auth_time_extension_day").commit()
        waitFor(5) { tunnel.state == Tunnel.State.DOWN }
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        assertFalse(prefs.getBoolean("user_wants_connect", true))
    }
}
