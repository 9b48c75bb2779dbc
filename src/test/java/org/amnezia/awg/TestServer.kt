package org.amnezia.awg

// placeholder (keys): the account helper's TestServer replaces this file at integration.
object TestServer {
    fun start(): String = TODO()
}
