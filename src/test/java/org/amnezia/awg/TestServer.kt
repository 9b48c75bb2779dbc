package org.amnezia.awg

/** placeholder: account's TestServer replaces it. */
object TestServer {
    fun start(): String = TODO()
}
