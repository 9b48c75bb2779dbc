package org.amnezia.awg.worker

import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.TestServer
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.VpnKey
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Its own Robolectric sandbox (the extra package is only a key) loads XTeleportClient anew, so its
 * API can be bound to a closed port while the settings mirror is the test server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.amnezia.awg.worker.apidown"])
class RemoteKeyMirrorFallbackTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mirrorKeysAreStagedInstalledAndSavedWhenTheKeyApiFails() = runBlocking {
        val base = TestServer.start()
        System.setProperty("xteleport.api", "http://localhost:1/api/")
        try {
            XTeleportClient.api
        } finally {
            System.setProperty("xteleport.api", base)
        }
        signInForTest(context, register = false)
        assertEquals(RemoteConfigCheckResult.UpdateAvailable(4), RemoteConfigSync.check(context))

        // Backend keys are pending when the API goes down: the mirror keys are installed instead.
        RemoteKeyUpdateManager.publishPendingBackendUpdate(context, listOf(VpnKey("client1", "client1.conf", "", "", ".conf", version = "2")))
        assertEquals(4, RemoteKeyUpdateManager.applyPendingUpdate(context).getOrThrow())
        assertNotNull(Application.tunnelManager.getTunnels()["client2"])
        assertTrue(File(context.filesDir, "remote_keys/config2.yaml").isFile)
        // What is saved is the mirror set, so the next mirror check finds nothing new.
        assertEquals(RemoteConfigCheckResult.NoChanges, RemoteConfigSync.check(context))
    }
}
