package org.amnezia.awg.fragment

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionStartupPolicy
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.widget.ToggleSwitch

class TunnelListFragment : Fragment() {

    enum class Protocol { T1, T2 }
    enum class Mode { FAST, HARD }

    // State variables
    private var isGuestMode = true
    private var userName = "guest"
    private var currentMode = Mode.FAST
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true
    private var selectedCountry = "FR"
    private var fastConfigIndex = 0 // Index into the T1 configs
    private var hardConfigIndex = 0 // Index into the T2 configs
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>

    private var connectionJob: Job? = null
    private var isConnectingInProcess = false
    private var hasActiveTariff = false
    private var usedSeconds = 0
    private var userToken: String? = null
    private var userWantsConnect = false // Persisted user intent to be connected
    private var userCountry: String? = null
    private var geoIpChecked = false
    private var selectedRussiaTunnelName = "russia_moscow"

    private var isRedModeActive = false // Red Mode skips the protocol selection below
    private var connectionGeneration = 0L
    internal var binding: TunnelListFragmentBinding? = null

    private fun loadPersistentData() {
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastDate = prefs.getString("last_date", "") ?: ""
        // Dates are compared as yyyy-MM-dd strings, so the first load of a new day resets
        // used_seconds to 0. An empty last_date on the very first run also triggers this. apply()
        // updates the in-memory preferences at once, so the getInt below already reads 0.
        if (lastDate != currentDate) {
            prefs.edit().putInt("used_seconds", 0).putString("last_date", currentDate).apply()
        }

        isGuestMode = prefs.getBoolean("is_guest", true)
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)
        userName = prefs.getString("user_name", "guest") ?: "guest"
        userToken = XTeleportSession.getManager().currentToken()

        val savedMode = prefs.getString("current_mode", "FAST")
        currentMode = Mode.valueOf(savedMode ?: "FAST")

        val savedProtocol = prefs.getString("active_protocol", null)
        // Both "T1" and "AMNEZIA" map to T1, and both "T2" and "XRAY" map to T2. Null or any other
        // value falls back to T1.
        activeProtocol = when (savedProtocol) { "T1", "AMNEZIA" -> Protocol.T1; "T2", "XRAY" -> Protocol.T2; else -> Protocol.T1 }
        hardConfigIndex = prefs.getInt("hard_index", 0)
        fastConfigIndex = prefs.getInt("fast_index", 0)
        // Clamps saved indices to the current config lists. For example, a saved 7 with 3 configs
        // becomes 2.
        hardConfigIndex = hardConfigIndex.coerceIn(0, hardConfigCount() - 1)
        fastConfigIndex = fastConfigIndex.coerceIn(0, fastConfigCount() - 1)

        // Load persistent user-intent for auto-connect
        if (!prefs.getBoolean("is_first_run_done", false)) {
            // The flag is written before the choice, so the locale-based pick below runs at most
            // once.
            prefs.edit().putBoolean("is_first_run_done", true).apply()
            userWantsConnect = ConnectionStartupPolicy.shouldAutoConnectOnFirstLaunch(true)

            if (userWantsConnect) {
                // First launch only: choose the protocol by locale.
                if (isRussianLocale()) {
                    activeProtocol = Protocol.T2
                    hardConfigIndex = (0 until hardConfigCount()).random()
                } else {
                    activeProtocol = Protocol.T1
                    fastConfigIndex = (0 until fastConfigCount()).random()
                }
            }
            // Persists the first-launch choice immediately so the next load does not revert to the
            // defaults.
            prefs.edit().putBoolean("user_wants_connect", userWantsConnect)
                .putString("active_protocol", activeProtocol.name)
                .putInt("hard_index", hardConfigIndex)
                .putInt("fast_index", fastConfigIndex)
                .apply()
        } else {
            userWantsConnect = prefs.getBoolean("user_wants_connect", false)
        }

        connectionGeneration = prefs.getLong("connection_generation", 0L)

        usedSeconds = prefs.getInt("used_seconds", 0)
        userCountry = prefs.getString("user_country", null)
        // A stored country means the geo check counts as already done.
        geoIpChecked = userCountry != null

        // Fallback mode is on unless explicitly turned off
        isFallbackEnabled = prefs.getBoolean("is_fallback_enabled", true)
        selectedCountry = normalizeCountryCode(prefs.getString("selected_country", "FR"))
        // selected_remote_key is dropped on every load and is never written here.
        prefs.edit().remove("selected_remote_key").apply()

        isRedModeActive = prefs.getBoolean("is_red_mode_active", false)
        selectedRussiaTunnelName = prefs.getString("selected_russia_tunnel_name", "russia_moscow") ?: "russia_moscow"
    }

    private fun savePersistentData() {
        // Save state preferences
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("current_mode", currentMode.name)
            .putString("active_protocol", activeProtocol.name)
            .putInt("hard_index", hardConfigIndex)
            .putInt("fast_index", fastConfigIndex)
            .putBoolean("user_wants_connect", userWantsConnect)
            .putString("user_country", userCountry)
            .putBoolean("is_fallback_enabled", isFallbackEnabled)
            .putString("selected_country", selectedCountry)
            .putBoolean("is_red_mode_active", isRedModeActive)
            .putString("selected_russia_tunnel_name", selectedRussiaTunnelName)
            .apply()
    }

    fun setTunnelState(view: ToggleSwitch?, checked: Boolean) {
        // A null view falls back to the bound switch. Without either, nothing happens.
        val toggle = view ?: binding?.tunnelSwitch ?: return

        // 1. Disable feature (uncheck) -> Show confirmation dialog instead of disconnecting directly.
        if (!checked) {
            showDisconnectConfirmation(toggle)
            return
        }

        // A repeated ON tap is ignored only when the saved intent and the switch are both already
        // on.
        if (userWantsConnect && toggle.isChecked) return // If already started, and you tap ON again -> ignored

        // Reload state and check the daily quota
        loadPersistentData()
        val allowedSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        val authExtensionPrefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // The extension counts only on the day it was granted. A key from another day adds 0.
        val authExtensionSeconds =
            if (authExtensionPrefs.getString("auth_time_extension_day", null) == DailyTimeLimit.dayKey()) {
                authExtensionPrefs.getInt("auth_time_extension_seconds", 0)
            } else {
                0
            }
        // -1 means no limit. For example, with 3600 allowed, 600 extension and 4200 used, the
        // switch is refused.
        if (allowedSeconds != -1 && usedSeconds >= allowedSeconds + authExtensionSeconds) {
            Toast.makeText(context, "Daily time limit reached.", Toast.LENGTH_LONG).show()
            toggle.setCheckedInternal(false)
            return
        }

        // Red Mode overrides manual selection
        if (!isRedModeActive) {
            if (currentMode == Mode.FAST) {
                // Fast mode: choose the protocol by locale and a random config
                if (isRussianLocale()) {
                    activeProtocol = Protocol.T2
                    hardConfigIndex = (0 until hardConfigCount()).random()
                } else {
                    activeProtocol = Protocol.T1
                    fastConfigIndex = (0 until fastConfigCount()).random()
                }
            } else { // HARD MODE
                if (isFallbackEnabled) {
                    // Fallback Mode ON: keep the protocol, pick a random config for it
                    if (activeProtocol == Protocol.T1) {
                        fastConfigIndex = (0 until fastConfigCount()).random()
                    } else {
                        hardConfigIndex = (0 until hardConfigCount()).random()
                    }
                } else {
                    // Fallback Mode OFF: Select the protocol and config country you want.
                    applySelectedCountry()
                }
            }
        }

        userWantsConnect = true
        // Saved before the permission prompt, so the intent and chosen config survive if the app
        // leaves for the system dialog.
        savePersistentData()

        // Instant visual feedback before VPN service permission starts.
        toggle.setCheckedInternal(true)
        updateBreakerState(Tunnel.State.UP)
        startShieldPulseAnimation()

        // prepare() returns null when VPN permission is already granted. In that case the
        // connection starts right away.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
            return
        }
        connectRequestedProtocol()
    }

    private var isDisconnectConfirmationShown = false

    private fun showDisconnectConfirmation(toggle: ToggleSwitch) {
        // Prevents stacking dialogs on repeated OFF taps. The dismiss listener clears the flag
        // after any button or cancel.
        if (isDisconnectConfirmationShown) return
        isDisconnectConfirmationShown = true

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.prompt_disconnect_title)
            .setMessage(R.string.prompt_disconnect_msg)
            .setPositiveButton(R.string.btn_disconnect) { _, _ ->
                performDisconnect(toggle, true)
            }
            .setNegativeButton(R.string.btn_cancel) { _, _ ->
                toggle.setCheckedInternal(true) // Re-engage switch
            }
            .setOnCancelListener { toggle.setCheckedInternal(true) }
            .setOnDismissListener { isDisconnectConfirmationShown = false }
            .show()
    }

    private fun handleCentralPowerClick() {
        binding?.tunnelSwitch?.let { toggle ->
            // Route directly into the main logic ONLY
            setTunnelState(toggle, !toggle.isChecked)
        }
    }

    private fun connectRequestedProtocol() {
        // Use the dual attempt when the startup policy asks for an immediate availability retry;
        // other paths connect sequentially.
        if (ConnectionStartupPolicy.shouldUseImmediateAvailabilityRetry(
                isRedModeActive,
                activeProtocol == Protocol.T2
            )
        ) {
            connectWithDualAttempt()
            return
        }

        // Only one connect job runs at a time. Starting another cancels the previous one.
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            isConnectingInProcess = true
            try {
                // Each attempt gets a new generation, and the isConnectionCommandCurrent checks
                // skip follow-up steps for a superseded attempt.
                val generation = nextConnectionGeneration()
                if (activeProtocol == Protocol.T1) {
                    connectAmnezia(generation)
                    if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
                } else {
                    // T2 is checked before starting. T1 connects first and checks afterwards,
                    // before monitoring.
                    if (isConnectionCommandCurrent(generation)) {
                        startClash(generation)
                        startFallbackMonitoring()
                    }
                }
            } finally {
                // Cleared even when the job is cancelled or throws.
                isConnectingInProcess = false
            }
        }
    }

}
