/*
 * Wraps installPayloadsNormalized as a Function1, so a RemoteKeyPayload can go anywhere a
 * payload-to-String function is expected.
 */
package org.amnezia.awg.worker

internal object InstallPayloadsRotated : Function1<RemoteKeyUpdateManager.RemoteKeyPayload, String> {
    override fun invoke(payload: RemoteKeyUpdateManager.RemoteKeyPayload) = installPayloadsNormalized(payload)
}
