package org.amnezia.awg.backend.api

import org.amnezia.awg.backend.session.AuthRepository

object XTeleportClient {
    val api: XTeleportApi get() = TODO()
    val auth: AuthRepository get() = TODO()
}
