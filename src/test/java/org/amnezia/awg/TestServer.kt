package org.amnezia.awg

/** Placeholder for account's TestServer (compile only). */
object TestServer {
    fun start(): String = TODO("account's TestServer")
}
