package org.amnezia.awg.fragment

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.worker.RemoteKeyUpdateManager

class TunnelListFragment : Fragment() {
    companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
         */
        private const val SIGNAL_REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        private const val SIGNAL_PICKER_ID = "__signal_picker__"
    }
    
    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }

    var binding: TunnelListFragmentBinding? = null
    private var backgroundDrawable: AnimatedGradientDrawable? = null
    private var accessModeDialog: Dialog? = null
    private var activeSignalDialog: AlertDialog? = null
    private var displayedSignalId: String? = null
    private var lastSignalRefreshTime = 0L
    
    private var activeProtocol: Protocol = Protocol.T1
    
    private var connectionJob: Job? = null
    private var fallbackJob: Job? = null
    private var timerActive = false
    private var usedSeconds = 0
    private var isGuestMode = true
    
    private var userWantsConnect = false
    private var lastKnownState: Tunnel.State? = null
    private var disconnectJob: Job? = null
    private var isDisconnectConfirmationShown = false
    private var isDisconnecting = false
    private var connectionGeneration: Long = 0L
    private var isConnectingInProcess = false
    private var userName = "guest"
    private var userToken: String? = null
    private var userCountry: String? = null

    private var lastServiceCheckTime = 0L

    private var lastAmneziaRx = 0L
    private var lastAmneziaTx = 0L
    private var lastClashRx = 0L
    private var lastClashTx = 0L

    private var isRedModeActive = false
    private var isSyncingRedModeSwitch = false

    private var pendingNothingWorksToken: String? = null

    private var isKeyUpdateDialogShown = false
    private var isKeyUpdateApplying = false
    private var isSessionExpiredDialogShown = false
    private var lastPromptedRemoteKeySignature: String? = null

    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    private var shieldRimAnimator: ValueAnimator? = null

    private var redModeTransitionJob: Job? = null

    private var geoIpChecked = false

    private var hasActiveTariff = false
    private var currentMode: Mode = Mode.FAST

    private var selectedCountry: String = "FR"
    private var selectedRussiaTunnelName: String = "russia_moscow"

    private var isFallbackEnabled = true 

    private val backendCommandMutex = Mutex()

    /**
     * A null country is never treated as restricted.
     */
    private fun isRestrictedRegion(country: String?): Boolean =
        country?.let { CountryDetector.isRestrictedRegion(it) } == true

    /**
     * Locale.ROOT keeps the uppercase mapping independent of the device language, so "ru" always
     * matches "RU". A null country is never strict.
     */
    private fun isStrictRestrictionCountry(country: String?): Boolean =
        when (country?.uppercase(Locale.ROOT)) {
            "RU", "IR", "CN" -> true
            else -> false
        }

    /**
     * A connect only starts if permission was granted and the user still wants it, since the
     * switch may have been turned off while the system dialog was open.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && userWantsConnect) {
            connectRequestedProtocol()
        } else {
            // Permission not granted or connect no longer wanted — clear pending intent and reset switch
            userWantsConnect = false
            // Any other result withdraws the request: a new generation with connect=false is taken
            // and persisted, then the switch and breaker are shown as down.
            connectionGeneration = ConnectionCommandStore.next(requireContext(), false)
            savePersistentData()
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
        }
    }

    private val reportLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The token is cleared before submitting, so a repeated result cannot send the same report
        // twice. The report goes out whether or not the permissions were granted.
        val pendingToken = pendingNothingWorksToken
        pendingNothingWorksToken = null
        // A null or empty token means no report is pending, so nothing is sent.
        if (!pendingToken.isNullOrEmpty()) {
            submitNothingWorksReport(pendingToken)
        }
    }

    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "org.amnezia.awg.ACTION_GET_STATS" -> {
                    // Missing extras read as 0 bytes.
                    val amnRx = intent.getLongExtra("rx", 0)
                    val amnTx = intent.getLongExtra("tx", 0)
                    updateClashStats(amnRx, amnTx)
                }
                "org.amnezia.awg.ACTION_FAILOVER_APPLIED" -> {
                    loadPersistentData()
                    updateModeUI()
                }
                "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_RESTORED" -> {
                    // Stored data is reloaded first so the sync below works from persisted values,
                    // not the fragment's cached ones.
                    loadPersistentData()
                    syncVisibleConnectionState(showConnected = userWantsConnect)
                    updateModeUI()
                }
                "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_PAUSED" -> {
                    loadPersistentData()
                    syncVisibleConnectionState(showConnected = false)
                    resetStats()
                }
                "STOPPED" -> {}
                else -> Unit
            }
        }
    }
    
    private val signalsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "signals" -> {
                // The listener only schedules the work. Handling runs as a coroutine in the
                // fragment's lifecycle scope.
                lifecycleScope.launch { handleSignalsChanged() }
            }
        }
    }

    private val remoteConfigPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "KEY_UPDATE_PENDING") {
                // The key update is handled on the main thread, whichever thread wrote the
                // preference.
                lifecycleScope.launch(Dispatchers.Main) {
                    handleRemoteKeyUpdatePending()
                }
            }
        }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here, because the fragment manager attaches
        // it.
        binding = TunnelListFragmentBinding.inflate(inflater, container, false)
        binding?.fragment = this
        return binding?.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPersistentData()
        setupBackground()
        setupListeners()
        setupModeSwipes()
        setupProtocolToggleGroup()
        updateModeUI()
        updateUserInfoUI()
        
        // Collection is tied to the view lifecycle and stops when the view is destroyed. Each
        // session emission reapplies the last known tunnel state, or DOWN before any state is
        // known.
        viewLifecycleOwner.lifecycleScope.launch {
            XTeleportSession.manager.state.collect { session ->
                updateBreakerState(lastKnownState ?: Tunnel.State.DOWN)
                updateClashStats(
                    rx = session.rxBytes,
                    tx = session.txBytes
                )
            }
        }

        // Migrate stored country metadata if needed; refresh the mode UI when it reports true.
        lifecycleScope.launch {
            // This runs in the fragment scope, not the view scope, so it can finish after the
            // fragment is detached. isAdded guards the UI update, which happens only on a
            // successful true result.
            RemoteKeyUpdateManager.migrateCountryMetadataIfNeeded(requireContext()).let { r ->
                if (r.isSuccess && r.getOrNull() == true && isAdded) updateModeUI()
            }
        }

        // first-run registration prompt
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // The flag is written before the dialog shows, so the prompt appears once even if it is
        // dismissed or the app is killed while it is open.
        if (prefs.getBoolean("is_first_run", true)) {
            prefs.edit().putBoolean("is_first_run", false).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.first_run_reg_title)
                .setMessage(R.string.first_run_reg_msg)
                .setPositiveButton(R.string.first_run_reg_btn_yes) { _, _ ->
                    AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
                }
                .setNeutralButton(R.string.first_run_reg_btn_login) { _, _ ->
                    AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
                }
                .setNegativeButton(R.string.first_run_reg_btn_no, null)
                .show()
        }
    }
    
    private fun setupBackground() {
        backgroundDrawable = AnimatedGradientDrawable()
        binding?.backgroundView?.background = backgroundDrawable
    }
    
}
