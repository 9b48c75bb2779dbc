/*
 * Runs SignalSyncWorker directly against the test server, without WorkManager scheduling it. The
 * first run has threat alerts switched off and must store no signals. The second run has alerts on
 * and one signal already acknowledged locally. It must store the server's three signals and clear
 * the pending acknowledgement, and the server must then report that signal as acknowledged.
 */
package org.amnezia.awg.worker

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.SignalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignalSyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds the parameters by hand with a direct executor, so background work runs on the calling
     * thread. The input data is empty, there are no tags, and the run attempt count is 0. The
     * progress and foreground updaters return futures that are never completed.
     */
    private fun params(): WorkerParameters {
        val direct = Executor { it.run() }
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
    }

    @Test
    fun syncStoresSignalsAndSendsThePendingAcknowledgement() = runBlocking {
        val token = signInForTest(context)
        val prefs = context.getSharedPreferences("xteleport_prefs", 0)
        // With alerts off, the first sync must leave the local store empty.
        prefs.edit().putBoolean("threat_alerts_enabled", false).commit()
        SignalSyncWorker(context, params()).doWork()
        assertTrue(SignalStore.active(context).isEmpty())

        prefs.edit().putBoolean("threat_alerts_enabled", true).commit()
        // Marks sig-1 as acknowledged only on the device, which queues it as a pending
        // acknowledgement for the next sync.
        SignalStore.acknowledgeLocally(context, "sig-1")
        assertEquals(ListenableWorker.Result.success(), SignalSyncWorker(context, params()).doWork())

        val stored = SignalStore.active(context)
        assertEquals(listOf("sig-1", "sig-2", "sig-3"), stored.map { it.id })
        // sig-1 keeps its local acknowledgement after the merge, while the other two arrive
        // unacknowledged.
        assertEquals(listOf(true, false, false), stored.map { it.acknowledged })
        assertTrue(SignalStore.pendingAcknowledgements(context).isEmpty())
        // Reads the server's own state with the same bearer token, to show the sync actually
        // posted the acknowledgement.
        val onServer = XTeleportClient.api.getSignals("Bearer $token").alerts
        assertTrue(onServer.single { it.id == "sig-1" }.acknowledged)
    }
}
