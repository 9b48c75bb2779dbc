package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlin.collections.randomOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionTransitionPolicy

class TunnelListFragment : Fragment() {
    var binding: TunnelListFragmentBinding? = null
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0
    private var userWantsConnect = false
    private var redModeTransitionJob: Job? = null
    private var currentMode = Mode.FAST
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true
    private var selectedRussiaTunnelName = "russia_moscow"
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                connectRequestedProtocol()
            }
        }

    private var isRedModeActive = false

    companion object {}

    enum class Protocol { T1, T2 }
    enum class Mode { FAST, HARD }

    private suspend fun getRussiaTunnelNames(): List<String> {
        return try {
            val tunnels = Application.getTunnelManager().getTunnels()
            tunnels.map { it.tunnelName }.filter { it.startsWith("russia_") }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun updateBottomStatus() {
    }
    internal fun activateRedMode(protocol: Protocol) {
        // Cancel any pending transition first so an older activation or deactivation cannot finish
        // after this one and overwrite its state.
        redModeTransitionJob?.cancel()

        redModeTransitionJob = lifecycleScope.launch {
            try {
                // For example, assets "a.conf" and "b.txt" give ["russia_a"]; a null or empty
                // listing falls back to "russia_moscow".
                val configNames = requireContext().assets.list("russia")
                    ?.filter { it.endsWith(".conf") }
                    ?.map { "russia_" + it.removeSuffix(".conf") }
                    .orEmpty()
                val selectedTunnel = configNames.randomOrNull() ?: "russia_moscow"

                isRedModeActive = true
                selectedRussiaTunnelName = selectedTunnel
                activeProtocol = protocol
                userWantsConnect = true
                savePersistentData()
                updateModeUI()
                // The switch and breaker show connected before any tunnel is actually up.
                binding?.tunnelSwitch?.setCheckedInternal(true)
                updateBreakerState(Tunnel.State.UP)

                // Wait for every tunnel to go down, then check again, because the user may have
                // switched off during the wait.
                disconnectAll().join()
                if (!userWantsConnect) {
                    return@launch
                }

                // A non-null intent means VPN consent is still needed; the connection then
                // continues from the launcher callback.
                val intent = VpnService.prepare(requireContext())
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                    return@launch
                }

                connectRequestedProtocol()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("TunnelList", "Failed to activate Red Mode", e)
                isRedModeActive = false
                savePersistentData()
                syncInlineRedModeSwitch()
            }
        }
    }

    private fun deactivateRedMode() {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        if (!isRedModeActive) {
            syncInlineRedModeSwitch()
            return
        }

        // Decide this before any fields change, while it still reflects the current connection.
        val preserveCurrentConnection = ConnectionTransitionPolicy.shouldPreserveConnectionAfterSelectionChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true
        )
        isRedModeActive = false
        selectedRussiaTunnelName = "russia_moscow"

        if (currentMode == Mode.FAST) {
            isFallbackEnabled = true
            activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
            if (activeProtocol == Protocol.T2) {
                // Requires a positive count; an empty range makes random() throw.
                hardConfigIndex = (0 until hardConfigCount()).random()
            } else {
                fastConfigIndex = (0 until fastConfigCount()).random()
            }
        }

        savePersistentData()
        updateModeUI()

        if (preserveCurrentConnection) {
            redModeTransitionJob = lifecycleScope.launch {
                disconnectAll().join()
                if (!userWantsConnect) {
                    return@launch
                }
                connectWithActiveProtocol()
            }
            return
        }

        // Capture this before it is cleared below.
        val shouldDisconnect = userWantsConnect
        userWantsConnect = false
        binding?.tunnelSwitch?.setCheckedInternal(false)
        updateBreakerState(Tunnel.State.DOWN)
        savePersistentData()

        if (shouldDisconnect) {
            disconnectAll()
        }
    }
}
