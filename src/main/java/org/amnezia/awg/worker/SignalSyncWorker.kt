/*
 * Keeps SignalStore in step with the server. doWork replaces the stored signals with the server's
 * alerts, then sends each pending acknowledgement and marks it synced. A periodic job runs every
 * 15 minutes, and an immediate one-shot job can also be queued; both need a connected network and
 * are skipped while threat alerts are off. cancelAutomatic stops both works by their unique names.
 */
package org.amnezia.awg.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.SignalStore

/**
 * Fetches the in-app signals into SignalStore and sends the acknowledgements still pending.
 * Runs only while threat alerts are enabled and a session token exists.
 */
class SignalSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // When alerts are disabled or there is no token, the work ends as a success, so
        // WorkManager neither retries nor backs off; the periodic job simply tries again in its
        // next period.
        if (!isEnabled(applicationContext)) return Result.success()
        val token = XTeleportSession.manager.currentToken() ?: return Result.success()
        return try {
            SignalStore.replace(applicationContext, XTeleportClient.api.getSignals("Bearer $token").alerts)
            // An exception at any id stops the loop and retries the whole work, which fetches the
            // signals again first; ids marked synced before the failure stay marked.
            SignalStore.pendingAcknowledgements(applicationContext).forEach { id ->
                acknowledgeSignalWork(token, id)
                SignalStore.markAcknowledgementSynced(applicationContext, id)
            }
            Result.success()
        } catch (error: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "SignalSyncWorker"
        private const val IMMEDIATE_WORK_NAME = "SignalSyncWorkerImmediate"

        // The settings dialog's switch; a missing key means enabled.
        private fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                .getBoolean("threat_alerts_enabled", true)

        private fun networkConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueuePeriodic(context: Context) {
            if (!isEnabled(context)) return
            val request = PeriodicWorkRequestBuilder<SignalSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // UPDATE changes the settings of an already scheduled periodic work rather than
            // enqueuing a second one under the same name.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun enqueueImmediate(context: Context) {
            if (!isEnabled(context)) return
            val request = OneTimeWorkRequestBuilder<SignalSyncWorker>()
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // KEEP ignores the new request while one is still queued or running under this name.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        fun cancelAutomatic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
    }
}
