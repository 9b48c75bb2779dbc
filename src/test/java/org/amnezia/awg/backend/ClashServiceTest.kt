/*
 * Robolectric tests of ClashService and ClashBackend, driven by START and STOP intents that carry
 * a config asset and a connection generation from ConnectionCommandStore. ProxyCore shows whether
 * the core is running and feeds it traffic counts. The tests read the broadcasts the service sends
 * after one second of looper time.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.amnezia.awg.stubs.proxycore.ProxyCore
import org.amnezia.awg.util.ConnectionCommandStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClashServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun command(action: String, generation: Long, asset: String = "config1.yaml") =
        Intent(app, ClashService::class.java).setAction(action)
            .putExtra("config_asset", asset).putExtra("connection_generation", generation)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun startsBroadcastsStatsAndStopsOnlyForTheCurrentGeneration() {
        // This generation is taken before the START one, so a STOP carrying it must be ignored,
        // leaving the core running with no STOPPED broadcast.
        val stale = ConnectionCommandStore.next(app, false)
        val service = Robolectric.buildService(ClashService::class.java, command("START", ConnectionCommandStore.next(app, true)))
            .create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ProxyCore.isRunning())
        // 300 received and 200 sent bytes must show up as rx and tx in the latest stats broadcast
        // after one idle second.
        ProxyCore.count(300, 200)
        idle()
        val stats = broadcasts("org.amnezia.awg.ACTION_GET_STATS").last()
        assertEquals(300L, stats.getLongExtra("rx", 0))
        assertEquals(200L, stats.getLongExtra("tx", 0))

        service.onStartCommand(command("STOP", stale), 0, 2)
        idle()
        assertTrue(ProxyCore.isRunning())
        assertTrue(broadcasts("STOPPED").isEmpty())

        // A generation taken after START is current, so this STOP shuts the core down, broadcasts
        // STOPPED once and stops the service itself.
        service.onStartCommand(command("STOP", ConnectionCommandStore.next(app, false)), 0, 3)
        idle()
        assertFalse(ProxyCore.isRunning())
        assertEquals(1, broadcasts("STOPPED").size)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aFailedStartFailsOverToT1AndStops() {
        // Starting from config9.yaml is expected to fail; the service must then broadcast one
        // failover, store T1 as active_protocol and stop itself.
        val service = Robolectric.buildService(ClashService::class.java, command("START", ConnectionCommandStore.next(app, true), "config9.yaml"))
            .create().startCommand(0, 1).get()
        idle()
        assertEquals(1, broadcasts("org.amnezia.awg.ACTION_FAILOVER_APPLIED").size)
        assertEquals("T1", app.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).getString("active_protocol", null))
        assertEquals(1, broadcasts("STOPPED").size)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aToggleStartsTheServiceAndReportsUp() {
        val seen = mutableListOf<Tunnel.State>()
        val tunnel = object : Tunnel {
            override val name = "T1"
            override fun onStateChange(newState: Tunnel.State) { seen += newState }
        }
        // TOGGLE is expected to resolve to UP, report UP to the tunnel once and start the service
        // with a START action.
        assertEquals(Tunnel.State.UP, ClashBackend(app).setState(tunnel, Tunnel.State.TOGGLE, null))
        assertEquals(listOf(Tunnel.State.UP), seen)
        assertEquals("START", shadowOf(app).nextStartedService.action)
    }
}
