/*
 * Acknowledges a signal on the IO dispatcher. Only when that call returns without throwing does it
 * record the acknowledgement as synced in SignalStore.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.worker.acknowledgeSignalWork

internal suspend fun TunnelListFragment.acknowledgeSignal(token: String, signalId: String, appContext: Context) {
    runCatching {
        withContext(Dispatchers.IO) {
            acknowledgeSignalWork(token, signalId)
        }
    }.onSuccess {
        // This step is skipped on failure, so the signal stays unsynced and the error is only
        // logged.
        SignalStore.markAcknowledgementSynced(appContext, signalId)
    }.onFailure { e ->
        Log.w("TunnelListFragment", "Failed to acknowledge signal $signalId", e)
    }
}
