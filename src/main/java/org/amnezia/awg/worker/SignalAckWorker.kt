package org.amnezia.awg.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SignalAckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = TODO()

    companion object {
        fun enqueue(token: String, id: String, context: Context) = Unit
    }
}
