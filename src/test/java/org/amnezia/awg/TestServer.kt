package org.amnezia.awg

import com.sun.net.httpserver.HttpServer

// placeholder (billing): account's TestServer replaces this file; billing's tests also need its `server`.
object TestServer {
    val server: HttpServer get() = TODO()
    fun start(): String = TODO()
}
