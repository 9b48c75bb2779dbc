package org.amnezia.awg

import com.sun.net.httpserver.HttpServer
import org.amnezia.awg.stubs.server.XTeleportServer

/**
 * Starts the account server stand-in once per JVM on a free port and points "xteleport.api" at it.
 * Robolectric loads classes anew for each sandbox, so the system properties tell whether it runs;
 * [server] lets a test answer one path itself.
 */
object TestServer {
    val server: HttpServer get() = start().let { System.getProperties()["xteleport.server"] as HttpServer }

    fun start(): String = synchronized(System.getProperties()) {
        System.getProperty("xteleport.api") ?: XTeleportServer.start(0).let { server ->
            System.getProperties()["xteleport.server"] = server
            "http://localhost:${server.address.port}/api/".also { System.setProperty("xteleport.api", it) }
        }
    }
}
