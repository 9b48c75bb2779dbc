/*
 * Exercises remote key updates end to end against the local test server under Robolectric. A check
 * reports how many updates are available and sets the pending flag in the manager's preferences.
 * Applying them installs tunnels and YAML files under filesDir/remote_keys and clears the flag,
 * and declining also stops the same update from being offered again. Smaller cases cover keeping a
 * stored censorship level, taking the host from a bracketed IPv6 endpoint, and rejecting error
 * pages as configurations.
 */
package org.amnezia.awg.worker

import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.backend.api.VpnKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteKeyUpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(RemoteKeyUpdateManager.PREFS_NAME, 0)

    @Test
    fun checkFindsNewKeysAndApplyInstallsThemAsTunnelsAndConfigFiles() = runBlocking {
        // Registers a fresh account on the test server and points the settings mirrors at it, so
        // the check below reads the server's key list.
        signInForTest(context)
        // The assertions below account for this count of four: the tunnels client1 and client2 and
        // the two YAML files.
        assertEquals(RemoteConfigCheckResult.UpdateAvailable(4), RemoteConfigSync.check(context))
        assertTrue(prefs.getBoolean(RemoteKeyUpdateManager.KEY_UPDATE_PENDING, false))

        assertEquals(4, RemoteKeyUpdateManager.applyPendingUpdate(context).getOrThrow())
        val tunnels = Application.tunnelManager.getTunnels()
        assertNotNull(tunnels["client1"])
        assertTrue(tunnels["client2"]!!.getConfigAsync().toAwgQuickString().contains("us1.vpn.example"))
        val remote = File(context.filesDir, "remote_keys")
        // Sorted because File.list returns names in no guaranteed order.
        assertEquals(listOf("config1.yaml", "config2.yaml"), remote.list()!!.sorted())
        assertTrue(File(remote, "config1.yaml").readText().contains("kz1.vpn.example"))
        assertFalse(RemoteKeyUpdateManager.hasPendingUpdate(context))
        // A second check after applying finds nothing new, so applying must also record what it
        // installed.
        assertEquals(RemoteConfigCheckResult.NoChanges, RemoteConfigSync.check(context))
    }

    @Test
    fun aDeclinedUpdateIsNotOfferedAgain() = runBlocking {
        signInForTest(context)
        assertTrue(RemoteConfigSync.check(context) is RemoteConfigCheckResult.UpdateAvailable)
        RemoteKeyUpdateManager.declinePendingUpdate(context)

        // Declining both clears the pending flag and makes the same key set count as seen.
        assertEquals(RemoteConfigCheckResult.NoChanges, RemoteConfigSync.check(context))
        assertFalse(prefs.getBoolean(RemoteKeyUpdateManager.KEY_UPDATE_PENDING, false))
    }

    @Test
    fun settingsWithoutACensorshipLevelKeepTheStoredOne() = runBlocking {
        // No endpoint answers, so the last good document, which lacks the field, is used.
        prefs.edit().putString("CENSORSHIP_LEVEL", "red").putString("LAST_GOOD_SETTINGS_JSON", "{}").commit()
        RemoteConfigSync.check(context)
        assertEquals("red", prefs.getString("CENSORSHIP_LEVEL", null))
    }

    @Test
    fun aBracketedIpv6EndpointGivesItsHost() {
        // Takes the bundled client1.conf and rewrites its whole Endpoint line, so only the
        // endpoint format differs from a normal key.
        val conf = context.assets.open("client1.conf").reader().readText()
            .replace(Regex("Endpoint = .*"), "Endpoint = [2001:db8::1]:51820")
        val key = VpnKey("client1", "client1.conf", "", conf, ".conf", version = "1")
        // "[2001:db8::1]:51820" gives "2001:db8::1", with the brackets and the port stripped.
        assertEquals("2001:db8::1", RemoteKeyUpdateManager.payloadFromBackend(context, "ref", key).endpointHost)
    }

    @Test
    fun errorPagesAreNotConfigurations() {
        // The content decides, not the extension: an HTML sign-in page and a bare "Not Found"
        // fail, while YAML with a proxies entry naming a server passes.
        assertFalse(SettingsMirrorTransport.isConfiguration("client1.conf", "<html><body>Sign in</body></html>"))
        assertFalse(SettingsMirrorTransport.isConfiguration("config1.yaml", "Not Found"))
        assertTrue(SettingsMirrorTransport.isConfiguration("config1.yaml", "proxies:\n  - server: kz1.vpn.example\n"))
    }
}
