/*
 * Creates a tunnel through a TunnelManager backed by a FileConfigStore and checks that duplicate
 * names and names containing '/' are rejected. The tunnel is then brought up and down through the
 * application backend. Finally a second manager over a new store must reload the same config.
 * onCreate is called on each manager before use.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.ConfigTest
import org.amnezia.awg.configStore.FileConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TunnelManagerTest {
    @Test
    fun createdTunnelGoesUpAndDownAndSurvivesANewManager() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val config = Config.parse(ConfigTest.CONF.byteInputStream())
        val manager = TunnelManager(FileConfigStore(context)).apply { onCreate() }
        val tunnel = manager.create("client9", config)
        // A second create with the same name throws IllegalArgumentException, and so does a name
        // containing '/'.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.create("client9", config) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.create("bad/name", config) } }

        assertEquals(Tunnel.State.UP, tunnel.setStateAsync(Tunnel.State.UP))
        assertEquals(Tunnel.State.UP, tunnel.state)
        // While the tunnel is up, the backend reports it as running and statistics exist. Once it
        // is down, both are cleared.
        assertEquals(setOf("client9"), Application.getBackend().getRunningTunnelNames())
        assertNotNull(tunnel.statistics)
        assertEquals(Tunnel.State.DOWN, tunnel.setStateAsync(Tunnel.State.DOWN))
        assertEquals(emptySet<String>(), Application.getBackend().getRunningTunnelNames())
        assertNull(tunnel.statistics)

        val reloaded = TunnelManager(FileConfigStore(context)).apply { onCreate() }.getTunnels()["client9"]!!
        // Comparing the awg-quick text checks that the stored config round-trips unchanged.
        assertEquals(config.toAwgQuickString(), reloaded.getConfigAsync().toAwgQuickString())
    }
}
