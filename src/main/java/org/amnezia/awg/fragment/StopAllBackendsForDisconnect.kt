package org.amnezia.awg.fragment

import org.amnezia.awg.Application

/**
 * Same call as staleCommandCleanup, but needs no fragment receiver.
 */
internal suspend fun disconnectBackend() {
    Application.getBackend().stopAll()
}
