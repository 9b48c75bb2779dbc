package org.amnezia.awg.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SignalSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = TODO()

    companion object {
        fun enqueuePeriodic(context: Context): Unit = TODO()
        fun enqueueImmediate(context: Context): Unit = TODO()
        fun cancelAutomatic(context: Context): Unit = TODO()
    }
}
