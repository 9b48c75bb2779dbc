/*
 * Parses the sample tunnel text in CONF with Config.parse and checks three things: a second round
 * of printing with toAwgQuickString is stable, the extra interface fields and a host:port endpoint
 * survive, and broken variants throw IllegalArgumentException. Every case is made by editing CONF,
 * so each malformed input differs from a valid file in a single place.
 */
package org.amnezia.awg.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * Config.parse takes a stream, so the text is turned into bytes first.
     */
    private fun parse(text: String) = Config.parse(text.byteInputStream())

    @Test
    fun parsesAndRoundTripsWithEndpointAsHostPort() {
        // The first print serves as the reference, so formatting differences from CONF itself do
        // not matter; only the second round has to reproduce it exactly.
        val text = parse(CONF).toAwgQuickString()
        assertEquals(text, parse(text).toAwgQuickString())
        assertTrue(text.contains("Jc = 4\n"))
        assertTrue(text.contains("Endpoint = fr1.vpn.example:51820\n"))
        // An IPv6 literal must come out in brackets before the port, so the colon before the port
        // stays unambiguous.
        assertTrue(parse(CONF.replace("fr1.vpn.example", "[2001:db8::1]")).toAwgQuickString().contains("Endpoint = [2001:db8::1]:51820\n"))
    }

    @Test
    fun malformedFilesThrow() {
        // The cases, in order: no Interface header, an unknown section name, a line without '=',
        // no PrivateKey line, and an endpoint without a port.
        listOf(
            CONF.replace("[Interface]", ""),
            CONF.replace("[Peer]", "[Server]"),
            CONF.replace("MTU = 1280", "MTU 1280"),
            CONF.replace(Regex("PrivateKey.*\n"), ""),
            CONF.replace(":51820", ""),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { parse(it) } }
    }

    companion object {
        const val CONF = """[Interface]
# test tunnel
PrivateKey = AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=
Address = 10.8.0.2/32
DNS = 1.1.1.1
MTU = 1280
Jc = 4
Jmin = 40
Jmax = 70
S1 = 0
S2 = 0
H1 = 1
H2 = 2
H3 = 3
H4 = 4

[Peer]
PublicKey = AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI=
AllowedIPs = 0.0.0.0/0, ::/0
Endpoint = fr1.vpn.example:51820
PersistentKeepalive = 25
"""
    }
}
