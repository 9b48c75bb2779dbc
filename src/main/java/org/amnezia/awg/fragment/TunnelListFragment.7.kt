package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Build
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null
    private var connectionJob: Job? = null
    private var connectionGeneration: Long = 0
    private var hasActiveTariff = false
    private var isRedModeActive = false

    private var lastClashRx = 0L
    private var lastClashTx = 0L
    private var lastAmneziaRx = 0L
    private var lastAmneziaTx = 0L


    private var userCountry: String? = null

    private var userWantsConnect = false

    private var isGuestMode = true

    private var currentMode = Mode.FAST
    // Protocol used for connection attempts; follows the selected mode.
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true

    enum class Mode { FAST, HARD }

    enum class Protocol { T1, T2 }

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                connectWithActiveProtocol()
            } else {
                // The permission was refused, so drop the connect request, show the breaker as
                // down and persist that.
                userWantsConnect = false
                updateBreakerState(Tunnel.State.DOWN)
                savePersistentData()
            }
        }

    private fun stopClash(generation: Long) {
        // The stop command is delivered to the service as an Intent tagged with its generation.
        val context = requireContext()
        val intent = Intent(context, ClashService::class.java)
        intent.action = "STOP"
        intent.putExtra("connection_generation", generation)
        try {
            // From Android O on, starting a service from the background requires
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.w("TunnelList", "Failed to deliver ordered XRay STOP generation=$generation", e)
        }
    }

    private fun reconnectCurrentSelection() {
        if (!userWantsConnect) return
        // Cancel the previous request, wait for its teardown to finish, then
        // start the newly selected engine from a clean state.
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            // Wait for the full teardown before reconnecting. The flag is checked again after the
            // wait because the user may have switched off during it.
            disconnectAll().join()
            if (!userWantsConnect) return@launch
            binding?.tunnelSwitch?.setCheckedInternal(true)
            // A null intent means VPN permission is already granted. Otherwise the system dialog
            // runs, and the launcher's callback continues the connection.
            val intent = VpnService.prepare(requireContext())
            if (intent != null) vpnPermissionLauncher.launch(intent)
            else connectWithActiveProtocol()
        }
    }

    private fun nextConnectionGeneration(): Long {
        // Keep the latest generation here so isConnectionCommandCurrent can reject commands from
        // earlier attempts.
        connectionGeneration = ConnectionCommandStore.next(requireContext(), userWantsConnect)
        return connectionGeneration
    }

    /**
     * Only a command from the newest generation, issued while a connection is still wanted, counts
     * as current. Older coroutines compare their captured number against this field.
     */
    private fun isConnectionCommandCurrent(generation: Long): Boolean =
        userWantsConnect && generation == connectionGeneration

    private fun resetStats() {
        lastClashRx = 0L
        lastClashTx = 0L

        lastAmneziaRx = 0L
        lastAmneziaTx = 0L

        binding?.downloadSpeed?.text = "0 B"
        binding?.uploadSpeed?.text = "0 B"
    }

    private fun switchMode(mode: Mode) {
        if (currentMode == mode) return
        // In red mode only the mode is recorded. The protocol, the fallback flag and the
        // connection stay as they are.
        if (isRedModeActive) {
            currentMode = mode
            savePersistentData()
            updateModeUI()
            return
        }

        // Decide this from the state before any fields change below.
        val preserveConnection = ConnectionTransitionPolicy.shouldPreserveConnectionAfterSelectionChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
        )
        currentMode = mode
        if (mode == Mode.FAST) {
            // FAST always turns fallback back on. HARD leaves the flag unchanged.
            isFallbackEnabled = true
            activeProtocol = Protocol.T1
        } else {
            activeProtocol = Protocol.T2
        }

        savePersistentData()
        updateModeUI()
        if (preserveConnection) {
            reconnectCurrentSelection()
        } else {
            // Not preserving the connection: clear the connect request and the switch.
            userWantsConnect = false
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
            savePersistentData()
        }
    }

    private fun updateModeButtons() {
        val fast = currentMode == Mode.FAST


        binding?.btnModeStandard?.isChecked = fast
        binding?.btnModePro?.isChecked = !fast


        // The unselected button is dimmed to 0.82 alpha.
        binding?.btnModeStandard?.alpha =
            if (fast) 1f else 0.82f

        binding?.btnModePro?.alpha =
            if (fast) 0.82f else 1f
    }

    // Protocol toggles are disabled while red mode is active.
    private fun updateProtocolButtons() {
        val t1 = activeProtocol == Protocol.T1
        binding?.btnFastMode?.isChecked = t1
        binding?.btnHardMode?.isChecked = !t1
        binding?.btnFastMode?.alpha = if (t1) 1f else 0.82f
        binding?.btnHardMode?.alpha = if (t1) 0.82f else 1f
        val selectable = !isRedModeActive
        binding?.btnFastMode?.isEnabled = selectable
        binding?.btnHardMode?.isEnabled = selectable
    }

    private fun syncDashboardVisibilities() {
        // Clear running animations first so a restarted pulse does not stack on an old one.
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()

        val shouldRenderConnectedUi = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive(),
        )
        val isRu = userCountry?.equals("RU", ignoreCase = true) == true
        // The red section shows in red mode, or for a user in RU while the connected UI is not
        // shown.
        val isRedVisible = isRedModeActive || (isRu && !shouldRenderConnectedUi)
        val isFastSelected = currentMode == Mode.FAST
        // A value of -1 from secondsFor means there is no daily limit.
        val isDailyLimitActive = DailyTimeLimit.secondsFor(
            hasActiveTariff,
            isGuestMode
        ) != -1

        if (isFastSelected) {
            val config = resources.configuration
            // This counts as landscape only on short screens. For example, 800x400 dp qualifies,
            // but a 1280x800 dp tablet does not because its height is 600 or more.
            val isLandscape = config.screenWidthDp > config.screenHeightDp && config.screenHeightDp < 600

            binding?.cardProtectionIcon?.visibility = if (shouldRenderConnectedUi && !isLandscape) View.VISIBLE else View.GONE
            binding?.tvCurrentMode?.visibility = View.VISIBLE
            binding?.llCensorshipSemaphore?.visibility = View.GONE
            binding?.llSpeedStats?.visibility = View.GONE
            binding?.speedHorizontalDivider?.visibility = View.GONE
            binding?.checkerHorizontalDivider?.visibility = View.GONE
            binding?.connectionCheckerLayout?.visibility = View.GONE
        } else {
            binding?.llCensorshipSemaphore?.visibility =
                if (isRiskIndicatorEnabled()) View.VISIBLE else View.GONE

            binding?.cardProtectionIcon?.visibility = View.GONE
            binding?.tvCurrentMode?.visibility = if (shouldRenderConnectedUi && isDailyLimitActive) View.VISIBLE else View.GONE

            if (shouldRenderConnectedUi) {
                binding?.llSpeedStats?.visibility = View.VISIBLE
                binding?.speedHorizontalDivider?.visibility = View.VISIBLE
            } else {
                binding?.llSpeedStats?.visibility = View.GONE
                binding?.speedHorizontalDivider?.visibility = View.GONE
            }

            if (shouldRenderConnectedUi || isRedVisible) {
                binding?.connectionCheckerLayout?.visibility = View.VISIBLE
                binding?.checkerHorizontalDivider?.visibility = View.VISIBLE
            } else {
                binding?.connectionCheckerLayout?.visibility = View.GONE
                binding?.checkerHorizontalDivider?.visibility = View.GONE
            }
        }

        if (shouldRenderConnectedUi) {
            // Posting starts the pulse on a later message-loop pass, after the visibility changes
            // above.
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    private fun syncCensorshipAndCheckers() {
        val shouldRenderConnectedUi = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive(),
        )
        val isRu = userCountry?.equals("RU", ignoreCase = true) == true
        if (!isRedModeActive && (!isRu || shouldRenderConnectedUi)) {
            if (currentMode != Mode.FAST) {
                val prefs = requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                // Fall back to "light_blue" when the key is missing or stored as null.
                val popcatLevel = prefs.getString("CENSORSHIP_LEVEL", "light_blue") ?: "light_blue"
                
                binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(
                    if (popcatLevel.contains("blue", true)) 0xFF00E5FF.toInt()
                    else 0x2200E5FF 
                )
                binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(
                    if (popcatLevel.contains("yellow", true)) 0xFFFFD600.toInt()
                    else 0x22FFD600
                )
                binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(
                    if (popcatLevel.contains("red", true)) 0xFFFF4D4F.toInt()
                    else 0x22FF4D4F
                )

            }

            if (shouldRenderConnectedUi) runServiceCheckers()
        } else {
            // Outside the branch above, all dots are dimmed and every service checker is shown as
            // failed.
            binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(0x2200E5FF)
            binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(0x22FFD600)
            binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(0x22FF4D4F)

            updateServiceCheckerUI("x", false)
            updateServiceCheckerUI("youtube", false)
            updateServiceCheckerUI("instagram", false)
            updateServiceCheckerUI("telegram", false)
        }
    }

}
