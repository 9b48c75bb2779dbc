package org.amnezia.awg

import org.amnezia.awg.stubs.server.XTeleportServer

/**
 * Starts the account server stand-in once per JVM on a free port and points "xteleport.api" at it.
 * Robolectric loads classes anew for each sandbox, so the system property tells whether it runs.
 */
object TestServer {
    fun start(): String = synchronized(System.getProperties()) {
        System.getProperty("xteleport.api")
            ?: "http://localhost:${XTeleportServer.start(0).address.port}/api/".also { System.setProperty("xteleport.api", it) }
    }
}
