package org.amnezia.awg.fragment

import org.amnezia.awg.Application

/**
 * Same call as stopAllBackendsForConnect, but needs no fragment receiver.
 */
internal suspend fun stopAllBackendsForDisconnect() {
    Application.getBackend().stopAll()
}
