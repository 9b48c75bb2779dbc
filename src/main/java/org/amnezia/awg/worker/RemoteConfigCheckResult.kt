/*
 * Outcomes of a remote config check: updates counted, no changes, unreachable, or an error
 * message.
 */
package org.amnezia.awg.worker

sealed class RemoteConfigCheckResult {
    data class UpdateAvailable(val count: Int) : RemoteConfigCheckResult()
    object NoChanges : RemoteConfigCheckResult()
    object Unavailable : RemoteConfigCheckResult()
    data class Failed(val message: String) : RemoteConfigCheckResult()
}
