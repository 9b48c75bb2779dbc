/*
 * Checks the remote configuration in the background through WorkManager, with one unique hourly
 * job and one unique one-time job running the same worker. The companion schedulers return without
 * enqueuing when automatic updates are off, while cancelAutomatic removes both jobs by name
 * regardless of that setting. Each run checks the session state and the setting again, then maps
 * the RemoteConfigSync.check result onto success or retry.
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
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.XTeleportSession
import java.util.concurrent.TimeUnit

/**
 * Background worker that checks the remote config via [RemoteConfigSync].
 *
 * Runs only when the session is authenticated and automatic updates are enabled.
 * Retries when the remote config is unavailable or the check failed.
 *
 * Scheduled with a 1-hour interval, network required, exponential backoff on failure.
 */
class RemoteConfigWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A skipped run reports success rather than failure, so WorkManager does not schedule a
        // backoff retry for a signed-out session.
        if (XTeleportSession.manager.state.value !is SessionState.Authenticated) {
            return Result.success()
        }
        // The setting is read again here because it may have been turned off after the job was
        // enqueued.
        if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(applicationContext)) {
            return Result.success()
        }

        // Only Unavailable and Failed trigger a retry using the request's backoff; every other
        // check result ends the run as a success.
        return when (RemoteConfigSync.check(applicationContext)) {
            is RemoteConfigCheckResult.Unavailable,
            is RemoteConfigCheckResult.Failed -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "RemoteConfigWorker"
        private const val IMMEDIATE_WORK_NAME = "RemoteConfigWorkerImmediate"

        private fun networkConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /**
         * Enqueue the periodic remote config check worker.
         * Runs every hour; does nothing if network is unavailable.
         */
        fun enqueue(context: Context) {
            if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)) return
            // With exponential backoff starting at 30 seconds, retries of one run wait roughly 30,
            // then 60, then 120 seconds.
            val request = PeriodicWorkRequestBuilder<RemoteConfigWorker>(
                1, TimeUnit.HOURS,
            )
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // UPDATE keeps a periodic job already scheduled under this name and applies the new
            // request to it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun enqueueImmediate(context: Context) {
            if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)) return
            val request = OneTimeWorkRequestBuilder<RemoteConfigWorker>()
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()

            // KEEP drops this request while an unfinished job with the same name exists, so
            // repeated calls do not queue extra immediate checks.
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        fun scheduleAuthenticatedSync(context: Context) {
            enqueue(context)
            enqueueImmediate(context)
        }

        /**
         * Cancel the periodic and immediate workers.
         */
        fun cancelAutomatic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
    }
}
