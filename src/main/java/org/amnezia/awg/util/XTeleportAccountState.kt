package org.amnezia.awg.util

import org.amnezia.awg.backend.api.UserService

/** placeholder: billing's XTeleportAccountState replaces it. */
object XTeleportAccountState {
    fun isPremiumService(service: UserService): Boolean = service.isXpnCore
}
