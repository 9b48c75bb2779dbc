package org.amnezia.awg

// placeholder (mainscreen): the account helper's TestServer replaces this file at integration.
object TestServer {
    fun start() = Unit
}
