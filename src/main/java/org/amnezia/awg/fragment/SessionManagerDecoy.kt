package org.amnezia.awg.fragment

import org.amnezia.awg.backend.session.SessionManager

/** Gives the current credentials an initial decoy device key, once per credential generation. */
fun SessionManager.syncDecoyInitialDevices(api: DesktopLiteApi, keyGenerator: XTeleportDecoyKeyGenerator) {
    val generation = credentials()?.generation ?: return
    if (api.generation == generation && api.deviceKeys.isNotEmpty()) return
    api.saveDevices(generation, setOf(keyGenerator.newKey()))
}

/** Drops decoy device keys left from credentials that are signed out or replaced. */
fun SessionManager.reconcileExpiredCredentialCleanup(api: DesktopLiteApi) {
    if (api.generation != credentials()?.generation) api.clear()
}
