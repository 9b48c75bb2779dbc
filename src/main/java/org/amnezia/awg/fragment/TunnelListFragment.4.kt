package org.amnezia.awg.fragment

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.widget.ToggleSwitch

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null
    private var connectionJob: Job? = null
    private var fallbackJob: Job? = null
    private var isConnectingInProcess = false
    private var isRedModeActive = false
    private var redModeTransitionJob: Job? = null
    private var userWantsConnect = false

    enum class Protocol { T1, T2 }
    private var activeProtocol: Protocol = Protocol.T1
    private var selectedRussiaTunnelName: String = "russia_moscow"

    companion object

    private fun connectWithDualAttempt() {
        connectionJob?.cancel()
        // Cancelling the previous job first keeps only one dual-attempt loop running, so two loops
        // cannot both retry or both reset the breaker.
        connectionJob = lifecycleScope.launch {
            isConnectingInProcess = true
            try {
                // Attempt 1: Connect with current active mode
                connectWithActiveProtocol()
                delay(1500) // Dual-attempt verification window

                // Check if any tunnel or service is running
                if (userWantsConnect) {
                    val tunnels = Application.getTunnelManager().getTunnels()
                    val isAnyTunnelUp = tunnels.any { it.state == Tunnel.State.UP }
                    val isClashRunning = isServiceRunning(ClashService::class.java)
                    val isAmneziaRunning = isServiceRunning(GoBackend.VpnService::class.java)

                    if (!isAnyTunnelUp && !isClashRunning && !isAmneziaRunning && userWantsConnect) {
                        Log.w("TunnelList", "Connection attempt 1 did not reach UP state. Retrying kickstart attempt 2...")
                        // Attempt 1 did not come up, force stop before retrying
                        disconnectAll().join()
                        
                        // disconnectAll() was joined above, so attempt 2 starts only after attempt
                        // 1 has fully stopped; the flag is checked again because the user may have
                        // disconnected during that wait.
                        if (userWantsConnect) {
                            connectWithActiveProtocol()
                            delay(1500) // Second verification wait window
                        }

                        // If attempt 2 failed to establish connection to target, revert breaker state back to DOWN
                        if (userWantsConnect) {
                            val tunnelsRetry = Application.getTunnelManager().getTunnels()
                            val isAnyRetryUp = tunnelsRetry.any { it.state == Tunnel.State.UP }
                            val isClashRetryRunning = isServiceRunning(ClashService::class.java)
                            val isAmneziaRetryRunning = isServiceRunning(GoBackend.VpnService::class.java)

                            // userWantsConnect is re-read after every suspension, because
                            // performDisconnect can clear it while this coroutine is waiting.
                            if (!isAnyRetryUp && !isClashRetryRunning && !isAmneziaRetryRunning && userWantsConnect) {
                                Log.e("TunnelList", "Connection attempt 2 failed to establish. Syncing breaker state to DOWN.")
                                // Clearing the intent and saving it before stopping makes the
                                // stored state match the switch being forced off.
                                userWantsConnect = false
                                savePersistentData()
                                disconnectAll()
                                binding?.tunnelSwitch?.setCheckedInternal(false)
                                updateBreakerState(Tunnel.State.DOWN)
                            }
                        }
                    }
                }
            } finally {
                // Runs on cancellation too, so a disconnect that cancels this job never leaves the
                // flag stuck true.
                isConnectingInProcess = false
            }
        }
    }

    private fun performDisconnect(toggle: ToggleSwitch, endRedAlertSession: Boolean = false) {
        userWantsConnect = false
        // Red mode ends only when the caller asks for it; a plain disconnect keeps the red-mode
        // selection.
        val wasRedModeActiveForTransition = endRedAlertSession && isRedModeActive

        // Turn off red mode when disconnecting
        if (wasRedModeActiveForTransition) {
            isRedModeActive = false
            selectedRussiaTunnelName = "russia_moscow"
        }

        // Save status first, before any stop calls
        savePersistentData()

        redModeTransitionJob?.cancel()
        redModeTransitionJob = null

        // Abort any running fallbacks or connect jobs
        fallbackJob?.cancel()
        fallbackJob = null
        connectionJob?.cancel()
        connectionJob = null
        isConnectingInProcess = false
        
        toggle.setCheckedInternal(true)
        if (wasRedModeActiveForTransition) {
            updateModeUI()
        }
        
        disconnectAll()
    }

    private fun connectWithActiveProtocol() {
        if (!userWantsConnect) return
        val generation = nextConnectionGeneration()
        when (activeProtocol) {
            Protocol.T1 -> lifecycleScope.launch {
                // A generation taken before the launch lets a superseded command exit before it
                // connects.
                if (!isConnectionCommandCurrent(generation)) return@launch
                connectAmnezia(generation)
                // The generation is checked again after connectAmnezia, so a superseded command
                // does not start fallback monitoring.
                if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
            }

            Protocol.T2 -> {
                // T2 runs synchronously within the caller, so there is no later launch for the
                // generation to go stale in.
                if (!isConnectionCommandCurrent(generation)) return
                startClash(generation)
                startFallbackMonitoring()
            }
        }
    }

}
