package org.amnezia.awg.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SignalSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = TODO()

    companion object {
        fun enqueuePeriodic(context: Context) = Unit
        fun enqueueImmediate(context: Context) = Unit
        fun cancelAutomatic(context: Context) = Unit
    }
}
