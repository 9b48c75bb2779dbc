/*
 * Ignores stale generations; otherwise broadcasts a route failure unless red-alert, then stops the
 * service.
 */
package org.amnezia.awg.backend

internal fun ClashService.startFailureTask(generation: Long, isRedAlert: Boolean) {
    if (!commandGate.isCurrentStart(generation)) return
    if (!isRedAlert) broadcastRouteFailure(generation)
    stopClashService(generation)
}
