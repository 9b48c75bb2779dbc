package org.amnezia.awg.fragment

import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionCommandStore

private const val CLASH_STOP_TIMEOUT_MS = 8_000L

private const val VPN_DOWN_WAIT_MS = 5_000L

private const val TAG = "TunnelList"

class TunnelListFragment : Fragment() {

    internal var binding: TunnelListFragmentBinding? = null
    private var isRedModeActive = false
    private var hardConfigIndex = 0
    private val backendCommandMutex = Mutex()
    private var disconnectJob: Job? = null
    private var isDisconnecting = false
    private var userWantsConnect = false
    private var connectionGeneration = 0L

    private fun disconnectAll(): Job {
        val activeDisconnectJob = disconnectJob
        // A second call while a teardown is running returns the same job instead of starting
        // another.
        if (isDisconnecting && activeDisconnectJob != null) return activeDisconnectJob

        isDisconnecting = true
        // A fresh generation makes any start issued under an older generation stale, so startClash
        // ignores it.
        val generation = ConnectionCommandStore.next(requireContext(), false).also {
            connectionGeneration = it
        }
        stopClash(generation)
        resetStats()

        return lifecycleScope.launch {
            try {
                // Holds the backend lock so this teardown never interleaves with other backend
                // commands.
                backendCommandMutex.withLock {
                    withContext(Dispatchers.IO) {
                        disconnectBackend()
                    }
                    Application.getTunnelManager().getTunnels().forEach { tunnel ->
                        if (tunnel.state != Tunnel.State.DOWN) {
                            tunnel.setStateAsync(Tunnel.State.DOWN)
                        }
                    }
                    binding?.tunnel?.setStateAsync(Tunnel.State.DOWN)
                }
                val gracefulStop = withTimeoutOrNull(CLASH_STOP_TIMEOUT_MS) {
                    awaitStoppedGracefully()
                }
                // Covers both a timeout (null) and a graceful stop that reported false.
                if (gracefulStop != true) {
                    // Graceful stop did not finish in time: stop the services directly
                    val appContext = requireContext().applicationContext
                    appContext.stopService(Intent(appContext, ClashService::class.java))
                    appContext.stopService(Intent(appContext, GoBackend.VpnService::class.java))
                    withContext(Dispatchers.IO) {
                        clearBackendState()
                    }
                    // The wait is capped at 5 s and its result is ignored; teardown continues
                    // either way.
                    withTimeoutOrNull(VPN_DOWN_WAIT_MS) {
                        awaitBackendDown()
                    }
                }
            } catch (e: CancellationException) {
                Log.i(TAG, "Disconnect cancelled generation=$generation reason=${e.message ?: "no reason"}")
                // Rethrown so cancellation still propagates; only other exceptions are swallowed
                // below.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping WireGuard tunnels", e)
            } finally {
                // Cleared even on cancel or error, so the next call starts a new teardown.
                isDisconnecting = false
                // If the user asked to connect meanwhile, the UI is left for the connect path.
                if (!userWantsConnect) {
                    binding?.tunnelSwitch?.setCheckedInternal(false)
                    updateBreakerState(Tunnel.State.DOWN)
                    stopShieldRimAnimation()
                    resetStats()
                }
            }
        }.also {
            disconnectJob = it
        }
    }

    private fun startClash(generation: Long) {
        if (!isConnectionCommandCurrent(generation)) return
        // The index is zero-based but asset names start at 1: index 0 loads config1.yaml.
        val configAsset = if (isRedModeActive) "russia/moscow.yaml" else "config${hardConfigIndex + 1}.yaml"
        val intent = Intent(requireContext(), ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", hardConfigIndex)
            putExtra("config_asset", configAsset)
            putExtra("connection_generation", generation)
        }
        // From Android O, starting a service from the background needs startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent)
        } else {
            requireContext().startService(intent)
        }
        updateBreakerState(Tunnel.State.UP)
    }

    companion object

}
