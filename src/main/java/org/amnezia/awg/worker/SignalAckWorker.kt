/*
 * Acknowledges one signal with the server in the background. enqueue stores the bare token and the
 * signal id as input data. doWork sends the acknowledgement with a Bearer header and marks it
 * synced in SignalStore only after the call returns. Missing input fails the work for good. Any
 * exception asks WorkManager to retry, with exponential backoff starting at 15 seconds and only
 * while a network is connected.
 */
package org.amnezia.awg.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.SignalStore

/**
 * Tells the server that one signal was acknowledged; token is the bare session token.
 */
suspend fun acknowledgeSignalWork(token: String, signalId: String) {
    XTeleportClient.api.acknowledgeSignal("Bearer $token", signalId)
}

/**
 * Sends one acknowledgement, retried with backoff until the server takes it.
 */
class SignalAckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val token = inputData.getString(TOKEN) ?: return Result.failure()
        val id = inputData.getString(SIGNAL_ID) ?: return Result.failure()
        return try {
            acknowledgeSignalWork(token, id)
            SignalStore.markAcknowledgementSynced(applicationContext, id)
            Result.success()
        } catch (error: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val TOKEN = "token"
        private const val SIGNAL_ID = "signal_id"

        fun enqueue(token: String, id: String, context: Context) {
            val request = OneTimeWorkRequestBuilder<SignalAckWorker>()
                .setInputData(workDataOf(TOKEN to token, SIGNAL_ID to id))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // The work is unique per signal id under KEEP, so enqueuing the same id while its
            // request is still pending adds nothing; a different id gets its own work.
            WorkManager.getInstance(context).enqueueUniqueWork("SignalAck-$id", ExistingWorkPolicy.KEEP, request)
        }
    }
}
