/*
 * Runs the main VPN dashboard screen. It turns the user's connect request into backend commands
 * and keeps the switch, breaker, shield, statistics and checkers in step with what is really
 * running. It also hosts the account, signal, language, server-picker and Red Mode dialogs. A
 * connect request flows from setTunnelState through connectRequestedProtocol into connectAmnezia
 * (T1, a tunnel from Application.tunnelManager) or startClash (T2, an intent to ClashService), and
 * disconnectAll tears both down. Each command carries a generation from ConnectionCommandStore,
 * and isConnectionCommandCurrent drops work whose generation is no longer the newest. State lives
 * in fields mirrored to "xteleport_prefs" by loadPersistentData and savePersistentData, and the
 * one-second main loop started in onResume reconciles it with the running backends.
 */
package org.amnezia.awg.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.collections.randomOrNull
import kotlin.math.ceil
import kotlin.math.min
import kotlin.ranges.random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.LanguageRequest
import org.amnezia.awg.backend.api.Signal
import org.amnezia.awg.backend.api.SignalsResponse
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.UserDataState
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.AppLanguage
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.ConnectionStartupPolicy
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.DeviceLocationCollector
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.RedAlertXrayPolicy
import org.amnezia.awg.util.RemoteKeyPromptPolicy
import org.amnezia.awg.util.SignalDisplayPolicy
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.util.SupportReportCoordinator
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.widget.HorizontalSwipeLayout
import org.amnezia.awg.widget.ToggleSwitch
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyCountryGroup
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalAckWorker
import org.amnezia.awg.worker.SignalSyncWorker

/**
 * Upper bound, in milliseconds, that disconnectAll waits for awaitStoppedGracefully before it
 * stops ClashService and GoBackend.VpnService directly with stopService.
 */
private const val CLASH_STOP_TIMEOUT_MS = 8_000L

/**
 * After the forced stop, how long disconnectAll waits in awaitBackendDown; the result of that wait
 * is not checked, so the finally block of the teardown runs whether or not the backend reported
 * down in time.
 */
private const val VPN_DOWN_WAIT_MS = 5_000L

/**
 * Deprecation warnings are suppressed for the whole class; it uses deprecated platform calls such
 * as ActivityManager.getRunningServices in isServiceRunning.
 */
@Suppress("DEPRECATION")
class TunnelListFragment : Fragment() {
    companion object {
        /**
         * 5 * 60 * 1000 = 300,000 ms; the main loop calls refreshSignalsNow only when at least
         * this much time has passed since lastSignalRefreshTime, which is 0 at start so the first
         * pass refreshes at once.
         */
        private const val SIGNAL_REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        private const val SIGNAL_PICKER_ID = "__signal_picker__"
        private const val TAG = "TunnelList"
        /**
         * Preference keys for the one-day extension granted by offerAuthTimeExtension; the stored
         * seconds count only while the stored day equals DailyTimeLimit.dayKey(), so an extension
         * lapses by itself when the day key changes. Other methods read the same keys through
         * literal strings.
         */
        private const val AUTH_TIME_EXTENSION_PREF_KEY = "auth_time_extension_seconds"
        private const val AUTH_TIME_EXTENSION_DAY_PREF_KEY = "auth_time_extension_day"
        /**
         * Key of the persisted connect intent; the main loop rereads it every second, so a value
         * written by another component replaces userWantsConnect within one pass.
         */
        private const val USER_WANTS_CONNECT_PREF_KEY = "user_wants_connect"
        /**
         * Pause between main loop passes; the service checks and signal refreshes inside the loop
         * throttle themselves with their own timestamps, so they run less often than this.
         */
        private const val MAIN_LOOP_INTERVAL_MS = 1_000L
        /**
         * Sentinel stored in displayedSignalId while the multi-signal picker is open, so
         * showNextSignal, showSignalDialog and showAllActiveSignals treat the picker as a signal
         * already on screen and do not open another dialog over it.
         */
        private const val PICKER_DISPLAY_ID = "__signal_picker__"
    }
    
    /**
     * Display mode. FAST hides the protocol, server, stats and bottom navigation controls and
     * chooses the protocol by locale on each connect; HARD keeps the chosen protocol and exposes
     * the server picker and checkers. selectDisplayMode refuses HARD to guests.
     */
    enum class Mode { FAST, HARD }
    /**
     * Backend path of a connection. T1 brings up a "client" tunnel through
     * Application.tunnelManager in connectAmnezia; T2 starts ClashService with a config asset in
     * startClash. Stored by name, and loadPersistentData also maps the strings "AMNEZIA" and
     * "XRAY" onto these two.
     */
    enum class Protocol { T1, T2 }

    /**
     * Non-null only between onCreateView and onDestroyView; every view access in this class goes
     * through ?. so coroutines, receivers and dialog callbacks that arrive after the view is
     * destroyed change nothing on screen.
     */
    var binding: TunnelListFragmentBinding? = null
    /**
     * Animated background, started in onResume and stopped in onPause so it does not animate while
     * the screen is not in front.
     */
    private var backgroundDrawable: AnimatedGradientDrawable? = null
    /**
     * Red Mode dialog on screen, if any; showRedModeDialog will not open a second one while this
     * is showing, and onDestroyView dismisses it.
     */
    private var accessModeDialog: Dialog? = null
    /**
     * Signal dialog or signal picker on screen; kept so onDestroyView can dismiss it, and each
     * dialog's dismiss listener clears it only if it still refers to that same dialog.
     */
    private var activeSignalDialog: AlertDialog? = null
    /**
     * Id of the signal on screen, or PICKER_DISPLAY_ID for the picker. While non-null no other
     * signal dialog opens; it is set only after show() succeeds and cleared on dismiss or view
     * destruction.
     */
    private var displayedSignalId: String? = null
    /**
     * Wall-clock time of the last refreshSignalsNow attempt that had a token; set before the
     * network call, so a failed refresh also waits the full interval before the next one.
     */
    private var lastSignalRefreshTime = 0L
    
    // State variables
    // Protocol used for connection attempts; follows the selected mode.
    private var activeProtocol: Protocol = Protocol.T1
    
    /**
     * Current connect coroutine; every new connect, dual attempt or reconnect cancels the previous
     * one before storing itself here, and performDisconnect cancels it outright.
     */
    private var connectionJob: Job? = null
    /**
     * Daily-limit check launched after each successful connect command; cancelled by
     * performDisconnect, prepareForSupportReport and onPause, and replaced on each new start.
     */
    private var fallbackJob: Job? = null
    /**
     * Condition of the main loop; onResume sets it true and onPause false, so the loop stops on
     * its next check, at most one interval after the pause.
     */
    private var timerActive = false
    /**
     * Seconds connected today, read from "used_seconds"; loadPersistentData zeroes the stored
     * value when the date changes and the main loop rereads it every second, so this field follows
     * whatever writes that preference.
     */
    private var usedSeconds = 0
    /**
     * True until onAuthSuccess and again after logout; decides HARD access, Red Mode access, the
     * action card texts and whether the country can be changed by tapping the shield.
     */
    private var isGuestMode = true
    
    // Переменные состояния из SharedPreferences
    private var userWantsConnect = false // Persisted user intent to be connected
    /**
     * Last state passed to updateBreakerState, i.e. what the screen shows rather than a live
     * backend reading; null until the first update, which the session collector in onViewCreated
     * treats as DOWN.
     */
    private var lastKnownState: Tunnel.State? = null
    /**
     * Teardown started by disconnectAll; returned to callers instead of a new teardown while
     * isDisconnecting is still true.
     */
    private var disconnectJob: Job? = null
    /**
     * Keeps the disconnect confirmation to one dialog; cleared by the dialog's dismiss listener
     * whichever button closed it.
     */
    private var isDisconnectConfirmationShown = false
    /**
     * True from the start of disconnectAll until its finally block; the main loop neither
     * kickstarts nor starts another disconnect while it is set.
     */
    private var isDisconnecting = false
    /**
     * Newest connect or disconnect command number from ConnectionCommandStore.next; work tagged
     * with an older number is stale for isConnectionCommandCurrent, which is how a disconnect
     * overtakes a connect still in flight.
     */
    private var connectionGeneration: Long = 0L
    /**
     * True while a connect coroutine runs; passed to the kickstart policy in the main loop so a
     * slow connect is not started a second time.
     */
    private var isConnectingInProcess = false
    /**
     * Login shown as the nickname and returned by getUserName; "guest" when signed out.
     */
    private var userName = "guest"
    /**
     * Token cached at load and sign-in; refreshSignalsNow and acknowledgeSignal need it, and
     * handleSessionExpired clears it so they stop calling the API until the next sign-in.
     */
    private var userToken: String? = null
    /**
     * Two-letter country from CountryDetector, stored as "user_country"; "RU" changes which
     * checkers and dots are shown while disconnected.
     */
    private var userCountry: String? = null

    /**
     * Start time of the last runServiceCheckers run, used both by its own 8 s guard and by the
     * main loop's 15 s interval.
     */
    private var lastServiceCheckTime = 0L

    private var lastAmneziaRx = 0L
    private var lastAmneziaTx = 0L
    private var lastClashRx = 0L
    private var lastClashTx = 0L

    // Глобальный стейт интерфейса
    private var isRedModeActive = false // Red Mode skips the protocol selection below
    /**
     * Raised while syncInlineRedModeSwitch sets the inline switches from code, so their change
     * listeners ignore those programmatic changes instead of calling requestAccessDestination in a
     * loop.
     */
    private var isSyncingRedModeSwitch = false

    /**
     * Token kept while the location permission request is open; the permission callback takes it
     * once and submits the report whatever the grant result was.
     */
    private var pendingNothingWorksToken: String? = null

    /**
     * Together with isKeyUpdateApplying and lastPromptedRemoteKeySignature this feeds
     * RemoteKeyPromptPolicy, so the prompt is not stacked, not shown during an apply, and not
     * repeated for a signature already prompted.
     */
    private var isKeyUpdateDialogShown = false
    internal var isKeyUpdateApplying = false
    private var isSessionExpiredDialogShown = false
    private var lastPromptedRemoteKeySignature: String? = null

    /**
     * Zero-based; the T1 tunnel name is "client" plus index + 1, so index 0 selects "client1".
     */
    private var fastConfigIndex = 0 // Index into the T1 configs
    /**
     * Zero-based; outside Red Mode startClash sends asset "config" plus index + 1 plus ".yaml", so
     * index 2 selects "config3.yaml".
     */
    private var hardConfigIndex = 0 // Index into the T2 configs

    /**
     * Infinite stroke-colour animator of the shield card; cancelled before each restart, on every
     * stop and in onDestroyView.
     */
    private var shieldRimAnimator: ValueAnimator? = null

    /**
     * Coroutine entering or leaving Red Mode; cancelled when another transition starts or the user
     * disconnects, and while it is active the main loop does not kickstart a connection.
     */
    private var redModeTransitionJob: Job? = null

    /**
     * True once a country is known; onResume calls detectCountry only while it is false, and
     * loadPersistentData sets it from whether "user_country" is stored.
     */
    private var geoIpChecked = false

    /**
     * Mirror of the "hasUnlimitedXpn" preference; with isGuestMode it selects the daily limit
     * through DailyTimeLimit.secondsFor and gates Red Mode.
     */
    private var hasActiveTariff = false
    private var currentMode: Mode = Mode.FAST

    /**
     * Two-letter country chosen in the server picker; it decides the slot only while fallback is
     * off, and populateCountryRows replaces it when the active protocol does not offer it.
     */
    private var selectedCountry: String? = "FR"
    /**
     * Red Mode tunnel name, always "russia_" plus the name of a .conf asset under "russia"; reset
     * to "russia_moscow" whenever Red Mode ends.
     */
    private var selectedRussiaTunnelName: String = "russia_moscow"

    /**
     * With fallback on, slots are rotated or picked at random; with it off, applySelectedCountry
     * picks a random slot of selectedCountry. updateModeUI and switchMode force it back on in
     * FAST.
     */
    private var isFallbackEnabled = true 

    /**
     * Serialises connectAmnezia against the tunnel teardown in disconnectAll, so bringing a tunnel
     * up and taking all tunnels down never interleave.
     */
    private val backendCommandMutex = Mutex()

    private fun isRestrictedRegion(country: String?): Boolean =
        country?.let { CountryDetector.isRestrictedRegion(it) } == true

    private fun isStrictRestrictionCountry(country: String?): Boolean =
        when (country?.uppercase(Locale.ROOT)) {
            "RU", "IR", "CN" -> true
            else -> false
        }

    /**
     * Receives the result of the system VPN consent screen launched after VpnService.prepare; it
     * connects only if consent was granted and a connection is still wanted when the result
     * arrives.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && userWantsConnect) {
            connectRequestedProtocol()
        } else {
            // Permission not granted or connect no longer wanted — clear pending intent and reset switch
            userWantsConnect = false
            // A new generation with desired=false makes any connect work still holding the old
            // generation stale, before the switch and breaker are turned off.
            connectionGeneration = ConnectionCommandStore.next(requireContext(), false)
            savePersistentData()
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
        }
    }

    /**
     * Result of the location permission request made before a "nothing works" report; the grant
     * result is not inspected.
     */
    private val reportLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The token is cleared before use so a repeated callback cannot submit the same report
        // twice.
        val pendingToken = pendingNothingWorksToken
        pendingNothingWorksToken = null
        if (!pendingToken.isNullOrEmpty()) {
            submitNothingWorksReport(pendingToken)
        }
    }

    /**
     * Registered not-exported in onResume and unregistered in onPause, so these broadcasts only
     * affect the screen while it is resumed.
     */
    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "org.amnezia.awg.ACTION_GET_STATS" -> {
                    // Totals in bytes, passed straight to the display; a missing extra reads as 0
                    // and shows "0 B".
                    val rxBytes = intent.getLongExtra("rx", 0)
                    val txBytes = intent.getLongExtra("tx", 0)
                    updateClashStats(rxBytes, txBytes)
                }
                "org.amnezia.awg.ACTION_FAILOVER_APPLIED" -> {
                    // A failover writes a new protocol or slot into the preferences from outside,
                    // so the fields are reloaded before the mode UI is redrawn.
                    loadPersistentData()
                    updateModeUI()
                }
                "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_RESTORED" -> {
                    loadPersistentData()
                    // After the report, the connection is shown as up only if the reloaded intent
                    // still asks for one.
                    syncVisibleConnectionState(showConnected = userWantsConnect)
                    updateModeUI()
                }
                "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_PAUSED" -> {
                    loadPersistentData()
                    // While the report pauses the connection, the screen shows disconnected and
                    // the traffic counters restart from zero.
                    syncVisibleConnectionState(showConnected = false)
                    resetStats()
                }
                "STOPPED" -> {}
                else -> Unit
            }
        }
    }
    
    /**
     * Watches "xteleport_signals"; a change to the "signals" key redraws the marquee and may open
     * the next signal. Kept in a field because SharedPreferences holds registered listeners only
     * weakly, so a lambda created at registration could be collected.
     */
    private val signalsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "signals" -> {
                lifecycleScope.launch { handleSignalsChanged() }
            }
        }
    }

    /**
     * Watches the remote key preferences; when KEY_UPDATE_PENDING changes it re-evaluates the
     * update prompt on the main dispatcher.
     */
    private val remoteConfigPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == RemoteKeyUpdateManager.KEY_UPDATE_PENDING) {
                lifecycleScope.launch(Dispatchers.Main) {
                    handleRemoteKeyUpdatePending()
                }
            }
        }
    
    /**
     * The marquee text is rebuilt first, then a dialog for the next pending signal is offered if
     * none is shown.
     */
    private fun handleSignalsChanged() {
        updateModeUI()
        showNextSignal()
    }

    private fun handleRemoteKeyUpdatePending() = maybeShowRemoteKeyUpdateDialog()

    /**
     * Used by the forced-stop branch of disconnectAll, on the IO dispatcher, after the services
     * were stopped directly.
     */
    private suspend fun clearBackendState() = disconnectBackend()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = TunnelListFragmentBinding.inflate(inflater, container, false)
        // Gives the layout's data binding a reference to this fragment, so binding expressions can
        // call its public methods.
        binding?.fragment = this
        return binding?.root
    }
    
    /**
     * Order matters: loadPersistentData must run first, because the background, listeners, swipe
     * handler, protocol buttons and both UI updates read the fields it fills.
     */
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
        // known. Traffic comes from ClashService's stats broadcast and the main loop.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is on the view lifecycle scope, so it ends with the view; each session
            // state emission only reapplies the current breaker state.
            XTeleportSession.manager.state.collect {
                updateBreakerState(lastKnownState ?: Tunnel.State.DOWN)
            }
        }

        // Migrate stored country metadata if needed; refresh the mode UI when it reports true.
        lifecycleScope.launch {
            // The migration is suspend, so isAdded is checked before touching the UI because the
            // fragment may be gone when it finishes.
            RemoteKeyUpdateManager.migrateCountryMetadataIfNeeded(requireContext()).let { r ->
                if (r.isSuccess && r.getOrNull() == true && isAdded) updateModeUI()
            }
        }

        // first-run registration prompt
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // The flag is written before the prompt is shown, so it appears only once even if the user
        // dismisses it without choosing.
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
    







    /**
     * Wires every control of the dashboard once per view; later redraws such as updateModeUI and
     * updateUserInfoUI may replace some of these listeners.
     */
    private fun setupListeners() {
        // The requested checked state goes to setTunnelState, which decides the outcome and sets
        // the shown state itself through setCheckedInternal.
        binding?.tunnelSwitch?.setOnBeforeCheckedChangeListener { toggleSwitch, checked ->
            setTunnelState(toggleSwitch, checked)
        }

        // Кнопки выбора режима
        binding?.btnModeStandard?.setOnClickListener { selectDisplayMode(Mode.FAST) }
        binding?.btnModePro?.setOnClickListener { selectDisplayMode(Mode.HARD) }
        binding?.btnLangSelector?.setOnClickListener { showLanguagePicker() }
        binding?.tvMarqueeStatus?.setOnClickListener { showAllActiveSignals() }

        // Счётчик лимита — нажатие предлагает продление времени (доступно один раз в день)
        binding?.tvDailyLimitRemaining?.setOnClickListener {
            // -1 from DailyTimeLimit.secondsFor means no daily limit, so the extension is never
            // offered to such accounts.
            val totalLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            val isUnlimited = totalLimit == -1
            val today = DailyTimeLimit.dayKey()
            // The extension is tied to today's day key; once used today it cannot be offered again
            // until the key changes.
            val alreadyUsed = prefs.getString("auth_time_extension_day", null) == today
            // Предлагаем только когда лимит исчерпан и продление ещё не использовано сегодня
            if (!isUnlimited && usedSeconds >= totalLimit && !alreadyUsed) {
                offerAuthTimeExtension()
            }
        }

        // Единый триггер подключения/отключения
        binding?.breakerContainer?.setOnClickListener { handleCentralPowerClick() }

        // Гость — авторизация, иначе — оплата
        binding?.btnLeftAction?.setOnClickListener {
            // Guests get the sign-in dialog (newInstance(false)); signed-in users get billing. The
            // right button below uses newInstance(true) for registration and a confirmed logout.
            if (isGuestMode) {
                AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
            } else {
                BillingDialogFragment().show(childFragmentManager, "billing")
            }
        }

        binding?.btnRightAction?.setOnClickListener {
            if (isGuestMode) {
                AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
            } else {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(org.amnezia.awg.R.string.logout_confirm_title)
                    .setMessage(org.amnezia.awg.R.string.logout_confirm_msg)
                    .setPositiveButton(org.amnezia.awg.R.string.yes) { _, _ -> logout() }
                    .setNegativeButton(org.amnezia.awg.R.string.no, null)
                    .show()
            }
        }

        binding?.btnAppSettings?.setOnClickListener {
            XTeleportSettingsDialogFragment().show(childFragmentManager, "xteleport_settings")
        }

        binding?.btnChangeServerLink?.setOnClickListener { showServerPickerDialog() }

        binding?.btnNothingWorks?.setOnClickListener { handleNothingWorksClicked() }

        binding?.btnSupport?.setOnClickListener {
            SupportTicketDialogFragment().show(childFragmentManager, "support")
        }
        binding?.navEsim?.setOnClickListener {
            EsimDialogFragment().show(childFragmentManager, "esim")
        }
        binding?.navXgps?.setOnClickListener {
            XGpsDialogFragment().show(childFragmentManager, "xgps")
        }
        binding?.navRemoteBrowser?.setOnClickListener {
            RemoteBrowserDialogFragment().show(childFragmentManager, "browser")
        }
        binding?.btnRedMode?.setOnClickListener { showRedModeDialog() }

        // 🛡 Коммутатор режима доступа (Red Mode)
        binding?.switchRedModeInline?.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingRedModeSwitch) return@setOnCheckedChangeListener
            // Checking the red switch asks for the Russia destination and unchecking it asks for
            // the other one; requestAccessDestination resyncs both switches first.
            requestAccessDestination(isChecked)
        }

        binding?.switchWorldModeInline?.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingRedModeSwitch) return@setOnCheckedChangeListener
            // The world switch is the inverse of the red one, so it passes the negated value.
            requestAccessDestination(!isChecked)
        }

        binding?.serverDropdownTrigger?.setOnClickListener { showServerPickerDialog() }

        binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked ->
            handleFallbackChanged(isChecked)
        }

        // 🚨 Обработчик ручного выхода из Red Alert
        binding?.btnExitRedAlert?.setOnClickListener {
            // Ending the Red Alert session also resets the Russia tunnel name, so the next connect
            // uses the normal selection.
            binding?.tunnelSwitch?.let { performDisconnect(it, endRedAlertSession = true) }
        }

        // 🔓 Секретное меню (Easter egg): 7 тапов по светофору открывают экран логов.
        var lastTapTime = 0L
        // Taps more than 2 s apart restart the count at 1; taps at 0, 1.5 and 3 s count 1, 2 and
        // 3, while a next tap at 5.5 s restarts at 1. The seventh close tap opens the log viewer
        // and resets the count.
        var tapCount = 0
        binding?.llCensorshipSemaphore?.setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastTapTime > 2000L) tapCount = 1 else tapCount++
            lastTapTime = now
            if (tapCount >= 7) {
                tapCount = 0
                val intent = Intent(requireContext(), LogViewerActivity::class.java)
                intent.putExtra("log_mode", "zap")
                startActivity(intent)
            }
        }
    }

    /**
     * A left swipe selects HARD and a right swipe FAST, through the same checks as the mode
     * buttons.
     */
    private fun setupModeSwipes() {
        binding?.mainContainer?.setOnSwipe { direction ->
            when (direction) {
                HorizontalSwipeLayout.SwipeDirection.LEFT -> selectDisplayMode(Mode.HARD)
                HorizontalSwipeLayout.SwipeDirection.RIGHT -> selectDisplayMode(Mode.FAST)
            }
        }
    }

    /**
     * Guests are refused HARD with a toast, and the buttons are redrawn to undo their own checked
     * change; a tap on the current mode only redraws the buttons.
     */
    private fun selectDisplayMode(mode: Mode) {
        if (mode == Mode.HARD && isGuestMode) {
            Toast.makeText(context, org.amnezia.awg.R.string.extended_mode_registered_only, Toast.LENGTH_LONG).show()
            updateModeButtons()
            return
        }
        if (currentMode != mode) {
            switchMode(mode)
            return
        }
        updateModeButtons()
    }

    private fun isRussianLocale(): Boolean =
        resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    /**
     * Any two-character value is taken as a code and upper-cased; a few English names map to codes
     * and anything else, including null or empty, becomes "FR". Examples: " de " gives "DE",
     * "Russia" gives "RU", "Spain" gives "FR".
     */
    private fun normalizeCountryCode(value: String?): String {
        val cleaned = value.orEmpty().trim()
        return when {
            cleaned.length == 2 -> cleaned.uppercase(Locale.ROOT)
            else -> when (cleaned.lowercase(Locale.ROOT)) {
                "russia" -> "RU"
                "united states", "usa" -> "US"
                "kazakhstan" -> "KZ"
                "azerbaijan" -> "AZ"
                "france" -> "FR"
                else -> "FR"
            }
        }
    }

    /**
     * One click handler for both protocol buttons. It does nothing in Red Mode, where the protocol
     * is pinned, and otherwise changes protocol or slot, saves, reconnects when a live connection
     * should be kept, and redraws.
     */
    private fun setupProtocolToggleGroup() {
        val protocolClickListener = View.OnClickListener { view ->
            if (isRedModeActive) return@OnClickListener

            // Decided before any field changes, from the intent and the switch as they were at the
            // moment of the click.
            val preserveConnection = ConnectionTransitionPolicy.shouldPreserveConnectionAfterSelectionChange(
                userWantsConnect,
                binding?.tunnelSwitch?.isChecked == true
            )
            val targetProtocol = when (view.id) {
                org.amnezia.awg.R.id.btn_fast_mode -> Protocol.T1
                org.amnezia.awg.R.id.btn_hard_mode -> Protocol.T2
                else -> activeProtocol
            }
            // Switching protocol picks a random slot of the new protocol, while tapping the
            // current one steps to the next slot with wrap-around; with 4 T1 slots, index 3 goes
            // to 0. Without fallback both cases pick a random slot of the selected country.
            if (targetProtocol != activeProtocol) {
                // Switch protocol, pick a random index
                activeProtocol = targetProtocol
                if (targetProtocol == Protocol.T1) {
                    if (isFallbackEnabled) {
                        fastConfigIndex = (0 until fastConfigCount()).random()
                    } else {
                        applySelectedCountry()
                    }
                } else {
                    if (isFallbackEnabled) {
                        hardConfigIndex = (0 until hardConfigCount()).random()
                    } else {
                        applySelectedCountry()
                    }
                }
            } else {
                // Rotate WITHIN the chosen protocol in Fallback mode.
                if (activeProtocol == Protocol.T1) {
                    if (isFallbackEnabled) {
                        fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
                    } else {
                        applySelectedCountry()
                    }
                } else {
                    if (isFallbackEnabled) {
                        hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
                    } else {
                        applySelectedCountry()
                    }
                }
            }

            // Saved before any reconnect so the main loop and later reloads see the new protocol
            // and slot.
            savePersistentData()
            if (preserveConnection) {
                reconnectCurrentSelection()
            }
            updateModeUI()
        }

        binding?.btnFastMode?.setOnClickListener(protocolClickListener)
        binding?.btnHardMode?.setOnClickListener(protocolClickListener)
    }

    /**
     * Number of T1 slots RemoteKeyUpdateManager currently offers; used as the modulus for rotation
     * and the range for random picks of fastConfigIndex.
     */
    private fun fastConfigCount(): Int =
        RemoteKeyUpdateManager.availableT1SlotCount(requireContext())

    /**
     * Number of T2 slots; plays the same role for hardConfigIndex.
     */
    private fun hardConfigCount(): Int =
        RemoteKeyUpdateManager.availableT2SlotCount(requireContext())





    /**
     * Copies "xteleport_prefs" into the fields and normalises them. Callers reload before deciding
     * because other components write the same preferences. It also writes: the daily counter
     * reset, first-launch defaults and removal of "selected_remote_key".
     */
    private fun loadPersistentData() {
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // Dates are compared as yyyy-MM-dd strings, so the first load on a new day zeroes
        // "used_seconds" before that value is read further down.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastDate = prefs.getString("last_date", "") ?: ""
        if (lastDate != currentDate) {
            prefs.edit().putInt("used_seconds", 0).putString("last_date", currentDate).apply()
        }

        isGuestMode = prefs.getBoolean("is_guest", true)
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)
        userName = prefs.getString("user_name", "guest") ?: "guest"
        userToken = XTeleportSession.manager.currentToken()

        val savedMode = prefs.getString("current_mode", "FAST")
        currentMode = Mode.valueOf(savedMode ?: "FAST")

        val savedProtocol = prefs.getString("active_protocol", null)
        // Accepts the enum names and the strings "AMNEZIA" and "XRAY"; anything else, including
        // null, means T1.
        activeProtocol = when (savedProtocol) { "T1", "AMNEZIA" -> Protocol.T1; "T2", "XRAY" -> Protocol.T2; else -> Protocol.T1 }
        hardConfigIndex = prefs.getInt("hard_index", 0)
        fastConfigIndex = prefs.getInt("fast_index", 0)
        // Stored indexes are clamped into the slot count available now, so a stored 5 with 3 slots
        // becomes 2.
        hardConfigIndex = hardConfigIndex.coerceIn(0, hardConfigCount() - 1)
        fastConfigIndex = fastConfigIndex.coerceIn(0, fastConfigCount() - 1)

        // Load persistent user-intent for auto-connect
        if (!prefs.getBoolean("is_first_run_done", false)) {
            // Runs once while "is_first_run_done" stays stored: the flag is set first, the
            // first-launch policy sets the intent, and if it asks to connect the protocol follows
            // the locale with a random slot. All of it is written back at once.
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
            prefs.edit().putBoolean(USER_WANTS_CONNECT_PREF_KEY, userWantsConnect)
                .putString("active_protocol", activeProtocol.name)
                .putInt("hard_index", hardConfigIndex)
                .putInt("fast_index", fastConfigIndex)
                .apply()
        } else {
            userWantsConnect = prefs.getBoolean(USER_WANTS_CONNECT_PREF_KEY, false)
        }

        // The stored generation lets isConnectionCommandCurrent compare against commands issued by
        // earlier instances of the screen.
        connectionGeneration = prefs.getLong("connection_generation", 0L)

        usedSeconds = prefs.getInt("used_seconds", 0)
        userCountry = prefs.getString("user_country", null)
        // A stored country counts as already detected, so onResume skips detectCountry.
        geoIpChecked = userCountry != null

        // Fallback mode is on unless explicitly turned off
        isFallbackEnabled = prefs.getBoolean("is_fallback_enabled", true)
        // Normalised on every load so the picker and country lookups always receive a two-letter
        // code.
        selectedCountry = normalizeCountryCode(prefs.getString("selected_country", "FR"))
        prefs.edit().remove("selected_remote_key").apply()

        isRedModeActive = prefs.getBoolean("is_red_mode_active", false)
        selectedRussiaTunnelName = prefs.getString("selected_russia_tunnel_name", "russia_moscow") ?: "russia_moscow"
    }

    /**
     * Writes the selection and intent fields back with apply(), which persists asynchronously;
     * usedSeconds, the generation and the account flags are not written here.
     */
    private fun savePersistentData() {
        // Save state preferences
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("current_mode", currentMode.name)
            .putString("active_protocol", activeProtocol.name)
            .putInt("hard_index", hardConfigIndex)
            .putInt("fast_index", fastConfigIndex)
            .putBoolean(USER_WANTS_CONNECT_PREF_KEY, userWantsConnect)
            .putString("user_country", userCountry)
            .putBoolean("is_fallback_enabled", isFallbackEnabled)
            .putString("selected_country", selectedCountry)
            .putBoolean("is_red_mode_active", isRedModeActive)
            .putString("selected_russia_tunnel_name", selectedRussiaTunnelName)
            .apply()
    }

    /**
     * Entry point for every connect or disconnect request from the UI; a null view means the
     * binding's switch. Off-requests only open the confirmation. On-requests check the daily
     * quota, choose protocol and slot, record the intent, then ask for VPN consent or connect.
     */
    fun setTunnelState(view: ToggleSwitch?, checked: Boolean) {
        val toggle = view ?: binding?.tunnelSwitch ?: return

        // 1. Disable feature (uncheck) -> Show confirmation dialog instead of disconnecting directly.
        if (!checked) {
            showDisconnectConfirmation(toggle)
            return
        }

        if (userWantsConnect && toggle.isChecked) return // If already started, and you tap ON again -> ignored

        // Reload state and check the daily quota
        loadPersistentData()
        val allowedSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        val authExtensionPrefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val authExtensionSeconds =
            if (authExtensionPrefs.getString("auth_time_extension_day", null) == DailyTimeLimit.dayKey()) {
                authExtensionPrefs.getInt("auth_time_extension_seconds", 0)
            } else {
                0
            }
        // The quota is the base plus today's extension: with a 1800 s base, a 600 s extension and
        // 2400 s used, 2400 >= 2400, so the request is refused and the switch set back off.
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

        // The intent is saved before the backend starts, so the main loop, which rereads it every
        // second, does not take the starting connection for an unwanted one.
        userWantsConnect = true
        savePersistentData()

        // Instant visual feedback before VPN service permission starts.
        toggle.setCheckedInternal(true)
        updateBreakerState(Tunnel.State.UP)
        // startShieldRimAnimation returns at once unless lastKnownState is UP or ClashService
        // runs; updateBreakerState has just recorded UP, so the animation starts.
        startShieldRimAnimation()

        // prepare returns an Intent only while consent is still needed; the launcher's callback
        // then finishes the connect, so this path stops here.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
            return
        }
        connectRequestedProtocol()
    }


    /**
     * At most one confirmation at a time; the flag is cleared on any dismissal. Cancel and back
     * both put the switch back on, because unchecking never disconnects by itself.
     */
    private fun showDisconnectConfirmation(toggle: ToggleSwitch) {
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
        // Only reacts while the view exists; the request then takes the same path as the switch
        // itself.
        binding?.tunnelSwitch?.let { toggle ->
            // Route directly into the main logic ONLY
            setTunnelState(toggle, !toggle.isChecked)
        }
    }

    /**
     * Chooses between the dual-attempt path and one sequential connect. The sequential path
     * cancels the previous connect job, takes a new generation, and starts the limit check only if
     * that generation is still current when the backend call returns.
     */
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

        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            isConnectingInProcess = true
            try {
                val generation = nextConnectionGeneration()
                // T1 waits for connectAmnezia, which suspends, before checking the generation; T2
                // checks first because startClash only sends an intent and returns.
                if (activeProtocol == Protocol.T1) {
                    connectAmnezia(generation)
                    if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
                } else {
                    if (isConnectionCommandCurrent(generation)) {
                        startClash(generation)
                        startFallbackMonitoring()
                    }
                }
            } finally {
                // Cleared even on cancellation, so the kickstart policy in the main loop is not
                // blocked by a connect that no longer runs.
                isConnectingInProcess = false
            }
        }
    }




    /**
     * Connects, waits 1.5 s, and if no tunnel is UP and neither service runs, tears down and tries
     * once more; after a second 1.5 s with nothing running it clears the intent and shows DOWN.
     * Every check also needs the intent, so a disconnect during a wait stops it.
     */
    private fun connectWithDualAttempt() {
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            isConnectingInProcess = true
            try {
                // Attempt 1: Connect with current active mode
                connectWithActiveProtocol()
                delay(1500) // Dual-attempt verification window

                // Check if any tunnel or service is running
                if (userWantsConnect) {
                    val tunnels = Application.tunnelManager.getTunnels()
                    val isAnyTunnelUp = tunnels.any { it.state == Tunnel.State.UP }
                    val isClashRunning = isServiceRunning(ClashService::class.java)
                    val isAmneziaRunning = isServiceRunning(GoBackend.VpnService::class.java)

                    if (!isAnyTunnelUp && !isClashRunning && !isAmneziaRunning && userWantsConnect) {
                        Log.w(TAG, "Connection attempt 1 did not reach UP state. Retrying kickstart attempt 2...")
                        // Attempt 1 did not come up, force stop before retrying
                        disconnectAll().join()
                        
                        if (userWantsConnect) {
                            connectWithActiveProtocol()
                            delay(1500) // Second verification wait window
                        }

                        // If attempt 2 failed to establish connection to target, revert breaker state back to DOWN
                        if (userWantsConnect) {
                            val tunnelsRetry = Application.tunnelManager.getTunnels()
                            val isAnyRetryUp = tunnelsRetry.any { it.state == Tunnel.State.UP }
                            val isClashRetryRunning = isServiceRunning(ClashService::class.java)
                            val isAmneziaRetryRunning = isServiceRunning(GoBackend.VpnService::class.java)

                            if (!isAnyRetryUp && !isClashRetryRunning && !isAmneziaRetryRunning && userWantsConnect) {
                                Log.e(TAG, "Connection attempt 2 failed to establish. Syncing breaker state to DOWN.")
                                userWantsConnect = false
                                savePersistentData()
                                // Not joined: the switch and breaker are reset here at once, and
                                // the teardown's finally block resets them again when it ends.
                                disconnectAll()
                                binding?.tunnelSwitch?.setCheckedInternal(false)
                                updateBreakerState(Tunnel.State.DOWN)
                            }
                        }
                    }
                }
            } finally {
                isConnectingInProcess = false
            }
        }
    }

    /**
     * User-confirmed stop. The intent is cleared and saved before any cancellation so the main
     * loop cannot restart the connection; every connection-related job is cancelled, then
     * disconnectAll tears down and its finally block turns the switch off once the intent is still
     * false.
     */
    internal fun performDisconnect(toggle: ToggleSwitch, endRedAlertSession: Boolean = false) {
        userWantsConnect = false
        // Red Mode is left only when the caller ends the Red Alert session; a plain disconnect
        // keeps it for the next connect.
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

    /**
     * Single connect attempt with a new generation; does nothing without a connect intent. T1 runs
     * in its own coroutine, so callers do not wait for the tunnel; T2 only sends the start intent
     * synchronously.
     */
    private fun connectWithActiveProtocol() {
        if (!userWantsConnect) return
        val generation = nextConnectionGeneration()
        when (activeProtocol) {
            Protocol.T1 -> lifecycleScope.launch {
                if (!isConnectionCommandCurrent(generation)) return@launch
                connectAmnezia(generation)
                if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
            }

            Protocol.T2 -> {
                if (!isConnectionCommandCurrent(generation)) return
                startClash(generation)
                startFallbackMonitoring()
            }
        }
    }




    private fun handleConnectionFailure() {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(context, "Connection failed", Toast.LENGTH_LONG).show()
            binding?.tunnelSwitch?.let { performDisconnect(it) }
        }
    }


    /**
     * Brings one T1 tunnel up under backendCommandMutex. The generation is checked after taking
     * the lock and around setStateAsync, so a disconnect or newer connect arriving meanwhile wins.
     * Failures other than cancellation show a toast and, with fallback on outside Red Mode, rotate
     * to the next slot.
     */
    private suspend fun connectAmnezia(generation: Long) {
        try {
            backendCommandMutex.withLock {
            // Skip if a newer connection command arrived while waiting for the lock
            if (!isConnectionCommandCurrent(generation)) {
                return
            }
            
            val manager = Application.tunnelManager
            val tunnels = manager.getTunnels()
            val targetName: String
            val targetTunnel: ObservableTunnel? = if (isRedModeActive) {
                // Dynamic Russia tunnels
                val russiaTunnels = (requireContext().assets.list("russia") ?: emptyArray())
                    .filter { it.endsWith(".conf") }
                    .map { "russia_" + it.removeSuffix(".conf") }
                
                val selected = selectedRussiaTunnelName
                targetName = if (selected != null && russiaTunnels.contains(selected)) selected else "russia_moscow"
                selectedRussiaTunnelName = targetName
                
                savePersistentData()
                
                // Reverses that naming: "russia_moscow" reads the asset "russia/moscow.conf".
                val configPath = "russia/${targetName.removePrefix("russia_")}.conf"
                // Asset reading is I/O, so it runs on the IO dispatcher while the lock is held.
                val config = withContext(Dispatchers.IO) {
                    loadLocalConfig(configPath)
                }
                val existing = tunnels[targetName]
                if (existing == null) {
                    try {
                        // If create rejects the name with IllegalArgumentException, the tunnel is
                        // looked up again by name and may still be null.
                        manager.create(targetName, config!!)
                    } catch (e: IllegalArgumentException) {
                        manager.getTunnels()[targetName]
                    }
                } else {
                    // An existing Red Mode tunnel gets the bundled config again before it is
                    // brought up.
                    existing.setConfigAsync(config!!)
                    existing
                }
            } else {
                // fastConfigIndex 2 selects "client3"; a missing tunnel falls back to "client1",
                // and null when that is missing too.
                targetName = "client${fastConfigIndex + 1}"
                // If selected tunnel doesn't exist, fallback to client1
                tunnels[targetName] ?: tunnels["client1"]
            }
            
            if (isConnectionCommandCurrent(generation)) {
                // Bound before the null check, so the data-bound views and the main loop's T1
                // statistics read this tunnel.
                binding?.tunnel = targetTunnel
                // The throw goes to the generic catch below, which shows the failure toast and may
                // rotate to another slot.
                if (targetTunnel == null) throw IllegalStateException("No Amnezia tunnel is available for $targetName")
                targetTunnel.setStateAsync(Tunnel.State.UP)
                // A newer command arrived while the tunnel was being brought up
                if (!isConnectionCommandCurrent(generation)) {
                    withContext(Dispatchers.IO) { staleCommandCleanup() }
                }
            }
        }
        } catch (error: CancellationException) {
            // Cancellation is logged and rethrown so the coroutine ends as cancelled instead of
            // being handled as a failed connect; coroutine cancellation uses this same
            // java.util.concurrent type.
            Log.i(TAG, "Amnezia connect cancelled generation=$generation reason=${error.message ?: "no reason"}")
            throw error
        } catch (e: Exception) {
            Log.e(TAG, "Amnezia connection failed generation=$generation", e)
            // A failure of a command that is no longer current is dropped silently, so a stale
            // connect never triggers a toast or a rotation.
            if (!isConnectionCommandCurrent(generation)) return
            val messageText = if (isRedModeActive) "Connection failed" else "Connection failed, trying next..."
            Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show()
            if (isFallbackEnabled && !isRedModeActive) {
                rotateConnection()
            }
        }
    }


    /**
     * Stops both backends and returns the Job doing it. While a teardown runs, callers get that
     * job. A new desired=false generation invalidates pending connects, and ClashService gets STOP
     * at once; the coroutine then downs tunnels under the mutex, waits up to 8 s for a graceful
     * stop, else forces it.
     */
    private fun disconnectAll(): Job {
        val activeDisconnectJob = disconnectJob
        if (isDisconnecting && activeDisconnectJob != null) return activeDisconnectJob

        isDisconnecting = true
        val generation = ConnectionCommandStore.next(requireContext(), false).also {
            connectionGeneration = it
        }
        stopClash(generation)
        resetStats()

        return lifecycleScope.launch {
            try {
                backendCommandMutex.withLock {
                    withContext(Dispatchers.IO) {
                        disconnectBackend()
                    }
                    // Every tunnel not already DOWN is taken down, not only the one bound to the
                    // screen, so a tunnel left up by an earlier selection also stops.
                    Application.tunnelManager.getTunnels().forEach { tunnel ->
                        if (tunnel.state != Tunnel.State.DOWN) {
                            tunnel.setStateAsync(Tunnel.State.DOWN)
                        }
                    }
                    binding?.tunnel?.setStateAsync(Tunnel.State.DOWN)
                }
                val gracefulStop = withTimeoutOrNull(CLASH_STOP_TIMEOUT_MS) {
                    awaitStoppedGracefully()
                }
                // withTimeoutOrNull returns null on timeout, so both a timeout and a false result
                // lead to the forced stop of both services.
                if (gracefulStop != true) {
                    // Graceful stop did not finish in time: stop the services directly
                    val appContext = requireContext().applicationContext
                    appContext.stopService(Intent(appContext, ClashService::class.java))
                    appContext.stopService(Intent(appContext, GoBackend.VpnService::class.java))
                    withContext(Dispatchers.IO) {
                        clearBackendState()
                    }
                    withTimeoutOrNull(VPN_DOWN_WAIT_MS) {
                        awaitBackendDown()
                    }
                }
            } catch (e: CancellationException) {
                Log.i(TAG, "Disconnect cancelled generation=$generation reason=${e.message ?: "no reason"}")
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping WireGuard tunnels", e)
            } finally {
                // The flag is released in finally so cancellation or an error still lets later
                // teardowns start.
                isDisconnecting = false
                // The UI is reset only if no connection is wanted when the teardown ends, so a
                // teardown that is part of a reconnect leaves the switch on.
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

    /**
     * Starts ClashService for T2: in Red Mode with RedAlertXrayPolicy.CONFIG_ASSET, otherwise
     * "config" plus hardConfigIndex + 1 plus ".yaml", so index 0 gives "config1.yaml". The
     * generation goes into the intent, as stopClash does for STOP.
     */
    private fun startClash(generation: Long) {
        if (!isConnectionCommandCurrent(generation)) return
        val configAsset = if (isRedModeActive) RedAlertXrayPolicy.CONFIG_ASSET else "config${hardConfigIndex + 1}.yaml"
        val intent = Intent(requireContext(), ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", hardConfigIndex)
            putExtra("config_asset", configAsset)
            putExtra("connection_generation", generation)
        }
        // From Android 8 a service started while the app may be in the background must be started
        // as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent)
        } else {
            requireContext().startService(intent)
        }
        // The breaker shows UP as soon as the start intent is sent, without waiting for the
        // service to report.
        updateBreakerState(Tunnel.State.UP)
    }












    /**
     * Sent whether or not ClashService runs; if delivering it throws, the error is logged and not
     * rethrown, so disconnectAll goes on with the tunnels.
     */
    private fun stopClash(generation: Long) {
        // The stop command is delivered to the service as an Intent tagged with its generation.
        val context = requireContext()
        val intent = Intent(context, ClashService::class.java)
        intent.action = "STOP"
        intent.putExtra("connection_generation", generation)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to deliver ordered XRay STOP generation=$generation", e)
        }
    }

    /**
     * Applies a new selection to a wanted connection: the old connect job is cancelled, the full
     * teardown awaited, and the connect runs only if the intent survived it. VPN consent is asked
     * again when prepare returns an Intent.
     */
    private fun reconnectCurrentSelection() {
        if (!userWantsConnect) return
        // Cancel the previous request, wait for its teardown to finish, then
        // start the newly selected engine from a clean state.
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            disconnectAll().join()
            if (!userWantsConnect) return@launch
            binding?.tunnelSwitch?.setCheckedInternal(true)
            val intent = VpnService.prepare(requireContext())
            if (intent != null) vpnPermissionLauncher.launch(intent)
            else connectWithActiveProtocol()
        }
    }

    /**
     * Stores and returns a new generation; passing userWantsConnect tells the store whether this
     * command is a connect.
     */
    private fun nextConnectionGeneration(): Long {
        connectionGeneration = ConnectionCommandStore.next(requireContext(), userWantsConnect)
        return connectionGeneration
    }

    /**
     * Current means a connection is still wanted and no later command replaced this generation; a
     * disconnect fails both parts at once.
     */
    private fun isConnectionCommandCurrent(generation: Long): Boolean =
        userWantsConnect && generation == connectionGeneration

    /**
     * Zeroes the stored counters and puts "0 B" into both traffic fields.
     */
    private fun resetStats() {
        lastClashRx = 0L
        lastClashTx = 0L

        lastAmneziaRx = 0L
        lastAmneziaTx = 0L

        binding?.downloadSpeed?.text = "0 B"
        binding?.uploadSpeed?.text = "0 B"
    }

    /**
     * In Red Mode only the display mode changes, because the transport is pinned. Otherwise FAST
     * forces fallback on with T1 and HARD selects T2; a wanted live connection is rebuilt, and if
     * it should not be kept the intent is cleared and DOWN shown, without calling disconnectAll
     * here.
     */
    private fun switchMode(mode: Mode) {
        if (currentMode == mode) return
        if (isRedModeActive) {
            currentMode = mode
            savePersistentData()
            updateModeUI()
            return
        }

        // Evaluated before currentMode changes, from the intent and switch at the moment of the
        // switch.
        val preserveConnection = ConnectionTransitionPolicy.shouldPreserveConnectionAfterSelectionChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
        )
        currentMode = mode
        if (mode == Mode.FAST) {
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

    /**
     * Sets the checked state and lowers the unselected button to 0.82 alpha; also called after a
     * refused switch to undo the button's own toggle.
     */
    private fun updateModeButtons() {
        val fast = currentMode == Mode.FAST


        binding?.btnModeStandard?.isChecked = fast
        binding?.btnModePro?.isChecked = !fast


        binding?.btnModeStandard?.alpha =
            if (fast) 1f else 0.82f

        binding?.btnModePro?.alpha =
            if (fast) 0.82f else 1f
    }

    // Protocol toggles are disabled while red mode is active.
    private fun updateProtocolButtons() {
        // Same checked and alpha treatment as the mode buttons, based on activeProtocol.
        val t1 = activeProtocol == Protocol.T1
        binding?.btnFastMode?.isChecked = t1
        binding?.btnHardMode?.isChecked = !t1
        binding?.btnFastMode?.alpha = if (t1) 1f else 0.82f
        binding?.btnHardMode?.alpha = if (t1) 0.82f else 1f
        val selectable = !isRedModeActive
        binding?.btnFastMode?.isEnabled = selectable
        binding?.btnHardMode?.isEnabled = selectable
    }

    /**
     * Shows the connected-only widgets when ConnectionTransitionPolicy says so from the intent and
     * isConnectionActuallyActive. FAST shows the shield card except in short landscape; HARD shows
     * the censorship indicator, stats and checker row, the last also while disconnected for users
     * in RU or in Red Mode.
     */
    private fun syncDashboardVisibilities() {
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()

        val shouldRenderConnectedUi = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive(),
        )
        val isRu = userCountry?.equals("RU", ignoreCase = true) == true
        val isRedVisible = isRedModeActive || (isRu && !shouldRenderConnectedUi)
        val isFastSelected = currentMode == Mode.FAST
        val isDailyLimitActive = DailyTimeLimit.secondsFor(
            hasActiveTariff,
            isGuestMode
        ) != -1

        if (isFastSelected) {
            val config = resources.configuration
            // Short landscape means wider than tall and under 600 dp high, for example 800 by 360
            // dp; the shield is hidden there.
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
            // In HARD the status line appears only while connected and only for accounts with a
            // daily limit.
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
            // Posted to the view's queue, so it runs after this pass; startShieldRimAnimation
            // re-checks the intent and state when it runs.
            binding?.root?.post { startShieldRimAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    /**
     * Outside Red Mode, unless an RU user is disconnected, HARD lights each censorship dot whose
     * colour word appears in the stored CENSORSHIP_LEVEL, so a level naming two colours lights
     * two; a connected UI also runs the service checks. Otherwise all dots are dimmed and every
     * checker shows unavailable.
     */
    private fun syncCensorshipAndCheckers() {
        val shouldRenderConnectedUi = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive(),
        )
        val isRu = userCountry?.equals("RU", ignoreCase = true) == true
        if (!isRedModeActive && (!isRu || shouldRenderConnectedUi)) {
            if (currentMode != Mode.FAST) {
                val prefs = requireContext().getSharedPreferences(RemoteKeyUpdateManager.PREFS_NAME, Context.MODE_PRIVATE)
                // Read from the RemoteKeyUpdateManager preferences, not "xteleport_prefs"; a
                // missing value reads as "light_blue" and lights only the blue dot.
                val censorshipLevel = prefs.getString("CENSORSHIP_LEVEL", "light_blue") ?: "light_blue"
                
                binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(
                    if (censorshipLevel.contains("blue", true)) 0xFF00E5FF.toInt()
                    else 0x2200E5FF 
                )
                binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(
                    if (censorshipLevel.contains("yellow", true)) 0xFFFFD600.toInt()
                    else 0x22FFD600
                )
                binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(
                    if (censorshipLevel.contains("red", true)) 0xFFFF4D4F.toInt()
                    else 0x22FF4D4F
                )

            }

            if (shouldRenderConnectedUi) runServiceCheckers()
        } else {
            binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(0x2200E5FF)
            binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(0x22FFD600)
            binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(0x22FF4D4F)

            updateServiceCheckerUI("x", false)
            updateServiceCheckerUI("youtube", false)
            updateServiceCheckerUI("instagram", false)
            updateServiceCheckerUI("telegram", false)
        }
    }



    /**
     * Full redraw of layout and controls from the fields. Sizes come from the screen in dp: under
     * 700 dp high is compact, under 900 dp high or 380 dp wide ultra-compact. It may move the
     * breaker into the stats container, then runs the button, server, dashboard, switch and
     * censorship updaters and rescales text.
     */
    internal fun updateModeUI() {
        val isFast = currentMode == Mode.FAST

        // FAST never runs without fallback; the invariant is repaired and saved here on every
        // redraw.
        if (isFast && !isFallbackEnabled) {
            isFallbackEnabled = true
            savePersistentData()
        }

        val density = resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / density
        val widthDp = resources.displayMetrics.widthPixels / density
        // A 1080 by 2400 px screen at density 2.75 is about 393 by 873 dp, so it is ultra-compact
        // because it is under 900 dp high.
        val isUltraCompact = heightDp < 900f || widthDp < 380f
        val isLandscapeShort = widthDp > heightDp && heightDp < 600f

        // Бегущая строка с активным сигналом, если оповещения об угрозах включены
        val signalText = if (areThreatAlertsEnabled()) {
            SignalDisplayPolicy.marqueeText(SignalStore.active(requireContext()))
        } else {
            ""
        }
        val signalVisible = signalText.isNotEmpty()

        // Дополнительный отступ 32dp, если присутствует сигнал
        var dynamicTopPadding = 0

        if (signalVisible) {
            binding?.tvMarqueeStatus?.visibility = View.VISIBLE
            binding?.tvMarqueeStatus?.text = signalText
            binding?.tvMarqueeStatus?.isSelected = true
            dynamicTopPadding += 32
        } else {
            binding?.tvMarqueeStatus?.visibility = View.GONE
        }

        // Применяем рассчитанную дистанцию к верхней навигации
        val topNavParams = binding?.topNavigationBar?.layoutParams as? ViewGroup.MarginLayoutParams
        val baseTopPadding = if (widthDp >= 600f) 16 else 10
        // A phone under 600 dp wide showing a signal gets (10 + 32) dp; at density 3 that is a 126
        // px top margin.
        topNavParams?.topMargin = ((baseTopPadding + dynamicTopPadding) * density).toInt()
        binding?.topNavigationBar?.layoutParams = topNavParams

        // Контейнер Статистики
        binding?.statsContainer?.apply {
            if (heightDp < 700f) setPadding((16 * density).toInt(), (4 * density).toInt(), (16 * density).toInt(), (4 * density).toInt())
            else setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
        }

        // Контейнер Лейблов
        binding?.labelsGroupContainer?.apply {
            if (heightDp < 700f) setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
            else setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
        }

        // Логотип Сейфа (Snug Fit)
        val logoParams = binding?.cardProtectionIcon?.layoutParams as? ViewGroup.MarginLayoutParams
        if (logoParams != null) {
            logoParams.topMargin = ((if (isFast) 14 else 0) * density).toInt()
            binding?.cardProtectionIcon?.layoutParams = logoParams
        }

        // Гостевой дисклеймер - Smart visibility
        if (!isGuestMode) {
            binding?.tvPrivacyDisclaimer?.visibility = View.GONE
        } else if (heightDp < 700f) {
            if (isFast) {
                binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
                binding?.tvPrivacyDisclaimer?.textSize = 8f
                val guestParams = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
                guestParams?.bottomMargin = (4 * density).toInt()
                binding?.tvPrivacyDisclaimer?.layoutParams = guestParams
            } else {
                binding?.tvPrivacyDisclaimer?.visibility = View.GONE
            }
        } else {
            binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
            binding?.tvPrivacyDisclaimer?.textSize = 9f
            val guestParams = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
            guestParams?.bottomMargin = (12 * density).toInt()
            binding?.tvPrivacyDisclaimer?.layoutParams = guestParams
        }

        // Узел Трафика
        val trafficParams = binding?.llSpeedStats?.layoutParams as? ViewGroup.MarginLayoutParams
        if (heightDp < 700f) {
            trafficParams?.topMargin = (4 * density).toInt()
            binding?.downloadSpeed?.textSize = 18f
            binding?.uploadSpeed?.textSize = 18f
        } else {
            trafficParams?.topMargin = (12 * density).toInt()
            binding?.downloadSpeed?.textSize = 28f
            binding?.uploadSpeed?.textSize = 28f
        }
        binding?.llSpeedStats?.layoutParams = trafficParams

        // Перемещение рубильника в контейнер статистики
        if (isLandscapeShort) {
            val breakerContainer = binding?.breakerContainer
            val statsContainer = binding?.statsContainer
            // The parent check makes later calls no-ops once the breaker sits in the stats
            // container.
            if (breakerContainer != null && statsContainer != null && breakerContainer.parent != statsContainer) {
                (breakerContainer.parent as? ViewGroup)?.removeView(breakerContainer)
                val breakerSizePx = (96 * density).toInt()
                val movedBreakerParams = LinearLayout.LayoutParams(breakerSizePx, breakerSizePx).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                    topMargin = (12 * density).toInt()
                }
                statsContainer.addView(breakerContainer, movedBreakerParams)
                val scrollParams = binding?.dashboardScroll?.layoutParams as? ConstraintLayout.LayoutParams
                if (scrollParams != null) {
                    // With the breaker inside the stats container, the scroll now ends above the
                    // bottom navigation card.
                    scrollParams.bottomToTop = R.id.bottom_nav_card
                    binding?.dashboardScroll?.layoutParams = scrollParams
                }
            }
        }

        // Дыхание пускового механизма (hostile compact)
        val breakerParams = binding?.breakerContainer?.layoutParams as? ConstraintLayout.LayoutParams
        // The ratio is cleared so the explicit width and height set below decide the size.
        breakerParams?.dimensionRatio = null

        if (isUltraCompact) {
            binding?.breakerImageOff?.visibility = View.GONE
            binding?.breakerImageOn?.visibility = View.GONE
            binding?.roundSwitchCard?.visibility = View.VISIBLE
            // In ultra-compact layouts the round card replaces the breaker images and takes over
            // the same power click.
            binding?.roundSwitchCard?.setOnClickListener {
                handleCentralPowerClick()
            }
            breakerParams?.width = (112 * density).toInt()
            breakerParams?.height = (112 * density).toInt()
            breakerParams?.topMargin = (2 * density).toInt()
        } else {
            binding?.breakerImageOff?.visibility = View.VISIBLE
            binding?.breakerImageOn?.visibility = View.VISIBLE
            binding?.roundSwitchCard?.visibility = View.GONE
            binding?.roundSwitchCard?.setOnClickListener(null)
            breakerParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            breakerParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            breakerParams?.topMargin = ((if (heightDp < 700f) 2 else 8) * density).toInt()
        }
        if (breakerParams != null) {
            binding?.breakerContainer?.layoutParams = breakerParams
        }

        updateModeButtons()
        updateLangButtonLabel()
        updateProtocolButtons()
        updateServerSelectionUI()
        syncDashboardVisibilities()

        // Скрываем щит в короткой альбомной ориентации
        if (isLandscapeShort) {
            // Applied after syncDashboardVisibilities, which may just have made the shield
            // visible.
            binding?.cardProtectionIcon?.visibility = View.GONE
        }

        binding?.serverButtonsRow?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.btnChangeServerLink?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.tvSelectedCountry?.visibility = View.GONE
        binding?.btnNothingWorks?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.fallbackContainer?.visibility =
            if (!isRedModeActive && isFast) View.GONE else View.VISIBLE
        binding?.tvFallbackLabel?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE
        binding?.switchFallback?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE
        binding?.btnExitRedAlert?.visibility = if (isRedModeActive) View.VISIBLE else View.GONE
        
        // Скрываем аккордеон серверов в режиме FAST или при авто-выборе
        binding?.serverDropdownTrigger?.visibility = if (isFast || isFallbackEnabled) View.GONE else View.VISIBLE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE
        
        // В режиме FAST скрываем нижнюю навигацию и переключатель протокола
        binding?.bottomNavContainer?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.protocolSwitchCard?.visibility = if (isFast) View.GONE else View.VISIBLE
        // Red Mode is offered only in a Russian locale: through the button in HARD and through the
        // inline switches in FAST.
        binding?.btnRedMode?.visibility =
            if (isFast || !isRussianLocale()) View.GONE else View.VISIBLE
        // Inline-переключатели — только для русской локали в режиме FAST
        val showInlineChecks = isFast && isRussianLocale()
        binding?.switchRedModeInline?.visibility = if (showInlineChecks) View.VISIBLE else View.GONE
        binding?.switchWorldModeInline?.visibility = if (showInlineChecks) View.VISIBLE else View.GONE
        syncInlineRedModeSwitch()
        syncCensorshipAndCheckers()

        // Отступы ряда действий и нижней навигации в зависимости от режима
        val userActionsParams = binding?.userActionsRow?.layoutParams as? ViewGroup.MarginLayoutParams
        if (isFast) {
            userActionsParams?.topMargin = 0
            val paddingPx = (16 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        } else {
            userActionsParams?.topMargin = (12 * density).toInt()
            val smallPaddingPx = (8 * density).toInt()
            val bottomPaddingPx = (16 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(smallPaddingPx, smallPaddingPx, smallPaddingPx, bottomPaddingPx)
        }
        binding?.userActionsRow?.layoutParams = userActionsParams

        // СИНХРОНИЗИРУЕМ ГАЛОЧКУ АВТО-ВЫБОРА (Fallback Switch)
        binding?.switchFallback?.setOnCheckedChangeListener(null)
        binding?.switchFallback?.isChecked = isFallbackEnabled
        if (!isRedModeActive) {
            binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked ->
                handleFallbackChanged(isChecked)
            }
        }

        updateDailyLimitStatus()
        
        // НАСТРАИВАЕМ ДОСТУПНОСТЬ КНОПКИ СПИСКА
        binding?.serverDropdownTrigger?.visibility = if (isFast || isFallbackEnabled) View.GONE else View.VISIBLE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE
        binding?.dropdownChevron?.rotation = 270f

        // 840 dp is the typography threshold for the 0.90 scale, separate from the 700 dp layout
        // threshold above.
        applyResponsiveTypographyAndControls(isUltraCompact, heightDp < 840f)
    }

    
    /**
     * True when the last shown state is UP or either backend service is listed as running; it
     * combines the displayed state with a live service check.
     */
    private fun isConnectionActuallyActive(): Boolean {
        val state = lastKnownState
        if (state == Tunnel.State.UP) return true
        if (isServiceRunning(ClashService::class.java)) return true
        if (isServiceRunning(GoBackend.VpnService::class.java)) return true
        return false
    }

    /**
     * Moves switch and breaker to the given state, touching each only if it differs; the dashboard
     * is resynced only when something changed, which keeps the per-second call from the main loop
     * light when nothing did.
     */
    private fun syncVisibleConnectionState(showConnected: Boolean) {
        val switchAlreadyMatches = binding?.tunnelSwitch?.isChecked == showConnected
        val breakerState = if (showConnected) Tunnel.State.UP else Tunnel.State.DOWN
        val shouldUpdateBreakerState = lastKnownState != breakerState

        if (!switchAlreadyMatches) {
            binding?.tunnelSwitch?.setCheckedInternal(showConnected)
        }
        syncInlineRedModeSwitch()

        if (shouldUpdateBreakerState) {
            updateBreakerState(breakerState)
        }

        if (switchAlreadyMatches && !shouldUpdateBreakerState) {
            return
        }

        syncDashboardVisibilities()
    }

    /**
     * Scales text by 0.78 in ultra-compact, 0.90 in compact and 1.0 otherwise, and sets control
     * heights: 42 or 48 dp for the switch-height controls and 48 or 56 dp for the two action
     * cards.
     */
    private fun applyResponsiveTypographyAndControls(isUltraCompact: Boolean, isCompact: Boolean) {
        val density = resources.displayMetrics.density
        val scaleFactor = when {
            isUltraCompact -> 0.78f
            isCompact -> 0.90f
            else -> 1.0f
        }

        // Starts from the root, so every TextView in the layout is scaled, including those inside
        // buttons and cards.
        scaleTextRecursively(binding?.root, scaleFactor)

        val switchHeightDp = if (isUltraCompact) 42 else 48
        val switchHeightPx = (switchHeightDp * density).toInt()
        binding?.modeSwitchCard?.updateLayoutParams { height = switchHeightPx }
        binding?.protocolSwitchCard?.updateLayoutParams { height = switchHeightPx }
        binding?.btnLangSelector?.updateLayoutParams { height = switchHeightPx }
        binding?.btnRedMode?.updateLayoutParams { height = switchHeightPx }
        binding?.btnSupport?.updateLayoutParams { height = switchHeightPx }

        val actionHeightPx = ((if (isUltraCompact) 48 else 56) * density).toInt()
        binding?.btnLeftAction?.updateLayoutParams { height = actionHeightPx }
        binding?.btnRightAction?.updateLayoutParams { height = actionHeightPx }

        if (isUltraCompact) {
            val paddingHorizontal = (6 * density).toInt()
            val paddingVertical = (4 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(
                paddingHorizontal,
                paddingVertical,
                paddingHorizontal,
                paddingVertical
            )
        }
    }

    /**
     * A 42 px label at factor 0.78 becomes 32.76 px, and a later pass at 1.0 restores 42 px,
     * because the stored original size is always the base.
     */
    private fun scaleTextRecursively(view: View?, factor: Float) {
        if (view == null) return
        if (view is TextView) {
            // Исходный размер в пикселях запоминается в теге, чтобы масштаб не накапливался
            val originalSize = view.getTag(R.id.tag_responsive_text_size) as? Float
                ?: view.textSize.also {
                    view.setTag(R.id.tag_responsive_text_size, it)
                }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize * factor)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                scaleTextRecursively(view.getChildAt(index), factor)
            }
        }
    }

    /**
     * Fills the nickname, the billing notice and both action cards for guest or signed-in mode.
     * Days left is ceil((expiry - now) / one day): an expiry 1.2 days away gives 2 and shows the
     * two-day notice with the renew button; 0 or less, or more than 3, shows the premium text.
     */
    private fun updateUserInfoUI() {
        binding?.tvNickname?.text = if (isGuestMode) getString(R.string.guest_mode) else userName.uppercase()

        var daysLeftInBilling = -1
        if (!isGuestMode && hasActiveTariff) {
            val expiresAt = requireContext()
                .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                .getString("premium_expires_at", null)
            if (!expiresAt.isNullOrEmpty()) {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val expiresTimestamp = try {
                    // Only a yyyy-MM-dd prefix is read; a parse failure or missing date counts as
                    // no expiry and leaves daysLeftInBilling at -1.
                    format.parse(expiresAt.take(10))?.time ?: 0L
                } catch (_: Exception) {
                    0L
                }
                if (expiresTimestamp > 0L) {
                    daysLeftInBilling = ceil((expiresTimestamp - System.currentTimeMillis()).toDouble() / DateUtils.DAY_IN_MILLIS).toInt()
                }
            }
        }

        if (isGuestMode) {
            binding?.tvNotification?.text = getString(R.string.guest_mode_msg)
            binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
            binding?.btnRenew?.visibility = View.GONE
        } else {
            if (daysLeftInBilling in 1..3) {
                val notificationText = if (daysLeftInBilling == 1) {
                    getString(R.string.billing_expires_tomorrow)
                } else {
                    getString(R.string.billing_expires_in_days, daysLeftInBilling)
                }
                binding?.tvNotification?.text = notificationText
                binding?.tvNotification?.setTextColor(0xFFFF5252.toInt())
                binding?.btnRenew?.visibility = View.VISIBLE
                binding?.btnRenew?.setOnClickListener { showBillingDialog() }
            } else {
                binding?.tvNotification?.text = getString(R.string.status_premium_active)
                binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
                binding?.btnRenew?.visibility = View.GONE
            }
        }

        // Replaces the listener from setupListeners; this one checks only the base limit, and
        // offerAuthTimeExtension refuses on its own when today's extension was already taken.
        binding?.tvDailyLimitRemaining?.setOnClickListener {
            val limitSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            if (limitSeconds != -1 && usedSeconds >= limitSeconds) {
                // Если лимит исчерпан — предлагаем продление времени
                offerAuthTimeExtension()
            }
        }

        if (isGuestMode) {
            binding?.tvLeftActionBtn?.text = getString(R.string.btn_login_title)
            binding?.tvLeftActionSubtitle?.text = getString(R.string.btn_login_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFF00B4D8.toInt())
            binding?.ivLeftActionIcon?.setImageResource(R.drawable.ic_login_door)
            binding?.ivLeftActionIcon?.setColorFilter(0xFF00B4D8.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(R.string.btn_register_title)
            binding?.tvRightActionSubtitle?.text = getString(R.string.btn_register_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivRightActionIcon?.setImageResource(R.drawable.ic_action_add_white)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#3300E5FF"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#8000E5FF")
        } else {
            binding?.tvLeftActionBtn?.text = getString(R.string.btn_wallet_title)
            binding?.tvLeftActionSubtitle?.text = getString(R.string.btn_wallet_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivLeftActionIcon?.setImageResource(R.drawable.ic_billing)
            binding?.ivLeftActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(R.string.btn_logout_title)
            binding?.tvRightActionSubtitle?.text = getString(R.string.btn_logout_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFF5252.toInt())
            binding?.ivRightActionIcon?.setImageResource(R.drawable.ic_action_delete)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFF5252.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#1AFFFFFF")
        }
        updateBottomStatus()
        updateDailyLimitStatus()
    }




    /**
     * Central redraw for a connection state: records it in lastKnownState and updates the breaker,
     * round switch, shield cards, country and status texts, tap handlers, limit counter, dashboard
     * and rim animation. Reaching DOWN while a connection is still wanted posts a CONNECTION_DROP
     * notification.
     */
    private fun updateBreakerState(state: Tunnel.State) {
        lastKnownState = state
        val isUp = state == Tunnel.State.UP
        syncInlineRedModeSwitch()
        // 1. ОБНОВЛЯЕМ СТАРЫЙ КРУГ (если он вообще остался в XML)
        binding?.breakerImageOn?.alpha = if (isUp) 1.0f else 0.0f
        binding?.breakerImageOff?.alpha = if (isUp) 0.0f else 1.0f

        // 1.1 ОБНОВЛЯЕМ КРУГЛЫЙ ПЕРЕКЛЮЧАТЕЛЬ, ЕСЛИ ОН ВИДЕН
        val roundCard = binding?.roundSwitchCard
        // The round card is styled only while visible, which updateModeUI arranges for
        // ultra-compact layouts.
        if (roundCard != null && roundCard.visibility == View.VISIBLE) {
            val cyan = 0xFF08D9F5.toInt()
            val dimCyan = 0x4408D9F5
            val activeBackground = 0xFF0D1820.toInt()
            val idleBackground = 0xFF1E2530.toInt()
            roundCard.setCardBackgroundColor(if (isUp) activeBackground else idleBackground)
            roundCard.strokeColor = if (isUp) cyan else dimCyan
            roundCard.strokeWidth = if (isUp) 3 else 2
            binding?.roundSwitchIcon?.imageTintList = ColorStateList.valueOf(if (isUp) cyan else 0xFFFFFFFF.toInt())
        }

        // 2. ОБНОВЛЯЕМ НОВЫЙ ИНТЕРФЕЙС В КАРТОЧКЕ
        val cards = listOf(binding?.cardProtectionIcon, binding?.cardProtectionIconStats)
        cards.forEach { card ->
            card?.clearAnimation()
            card?.scaleX = 1.0f
            card?.scaleY = 1.0f
            card?.strokeColor = if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt()
            // At least 1 px: 1.5 dp at density 0.5 is 0.75 px, which truncates to 0 and is raised
            // to 1.
            card?.strokeWidth = ((if (isUp) 2.0f else 1.5f) * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        }

        val iconTint = if (isUp) 0xFF00D778.toInt() else 0xFF9BA9AF.toInt()
        binding?.ivProtectionStatus?.imageTintList = ColorStateList.valueOf(iconTint)
        binding?.ivProtectionStatusStats?.imageTintList = ColorStateList.valueOf(iconTint)

        binding?.ivProtectionStatus?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE
        binding?.ivProtectionStatusStats?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE

        // 3. ОБНОВЛЯЕМ ТЕКСТЫ
        val countryName = getCurrentCountryName()
        binding?.tvSelectedCountry?.text = countryName
        updateServerSelectionUI()
        // The status line is the localized protected or disconnected label, a bullet and the
        // current country name.
        binding?.tvCurrentMode?.text = if (isUp) "${getString(org.amnezia.awg.R.string.status_protected)} • $countryName" else "${getString(org.amnezia.awg.R.string.status_disconnected)} • $countryName"
        binding?.tvCurrentMode?.setTextColor(if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt())
        // Signed-in users can open the server picker by tapping the status line or the shield;
        // guests get no tap handler there.
        if (!isGuestMode) {
            val openCountrySelector = View.OnClickListener { showServerPickerDialog() }
            binding?.tvCurrentMode?.setOnClickListener(openCountrySelector)
            binding?.cardProtectionIcon?.setOnClickListener(openCountrySelector)
            binding?.cardProtectionIconStats?.setOnClickListener(openCountrySelector)
            binding?.ivProtectionStatus?.setOnClickListener(openCountrySelector)
        } else {
            binding?.tvCurrentMode?.setOnClickListener(null)
            binding?.cardProtectionIcon?.setOnClickListener(null)
            binding?.cardProtectionIconStats?.setOnClickListener(null)
            binding?.ivProtectionStatus?.setOnClickListener(null)
        }

        updateDailyLimitStatus()
        updateBottomStatus()
        syncDashboardVisibilities()
        // Туннель упал, хотя пользователь хотел быть подключён
        if (lastKnownState == Tunnel.State.DOWN && userWantsConnect) {
            NotificationHelper.showSystemNotification(
                requireContext(),
                "CONNECTION_DROP"
            )
        }
        syncCensorshipAndCheckers()

        if (isUp) {
            binding?.root?.post { startShieldRimAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    /**
     * Red Mode always shows RU; otherwise the current country key, with "ZZ", the unknown entry,
     * when there is none.
     */
    private fun getCurrentCountryName(): String = when {
        isRedModeActive -> localizedCountryName("RU")
        else -> localizedCountryName(currentCountryKey() ?: "ZZ")
    }

    /**
     * Writes the same flag and country into the change link, the dropdown flag, the dropdown label
     * and its accessibility description.
     */
    private fun updateServerSelectionUI() {
        val country = getCurrentCountryName()
        val flag = currentCountryFlag()
        binding?.btnChangeServerLink?.text = "$flag $country"
        binding?.tvServerFlag?.text = flag
        binding?.tvServerDropdownCountry?.text = country
        binding?.serverDropdownTrigger?.contentDescription = country
    }

    /**
     * Red Mode uses the RU flag; an empty or unknown key gets the neutral flag from countryFlag.
     */
    private fun currentCountryFlag(): String = when {
        isRedModeActive -> "🇷🇺"
        else -> countryFlag(currentCountryKey() ?: "")
    }

    /**
     * Hidden for unlimited accounts. Otherwise shows total minutes and the remaining minutes and
     * seconds: a 1800 s base, a 600 s extension and 2000 s used give 40 minutes total and 400 s
     * left, shown as 6 and 40. The colour changes once 60 s or less remain.
     */
    private fun updateDailyLimitStatus() {
        val baseLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        if (baseLimit == -1) {
            binding?.tvDailyLimitRemaining?.visibility = View.GONE
            return
        }

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val today = DailyTimeLimit.dayKey()
        val extraSeconds = if (prefs.getString("auth_time_extension_day", null) == today) {
            prefs.getInt("auth_time_extension_seconds", 0)
        } else {
            0
        }
        val totalSeconds = baseLimit + extraSeconds
        val remaining = (totalSeconds - usedSeconds).coerceAtLeast(0)
        val minutes = remaining / 60
        val seconds = remaining % 60
        binding?.tvDailyLimitRemaining?.apply {
            visibility = View.VISIBLE
            text = getString(
                org.amnezia.awg.R.string.daily_limit_status,
                totalSeconds / 60,
                minutes,
                seconds
            )
            setTextColor(if (remaining <= 60) 0xFFFF5252.toInt() else 0xFFFFD166.toInt())
        }
    }

    /**
     * Only in a Russian locale with the switch off and neither a pending connect nor Red Mode
     * active; it enters Red Mode with T2, which also starts connecting.
     */
    internal fun prepareRedAlertForAuthentication() {
        if (!isAdded || !isRussianLocale()) return
        if (binding?.tunnelSwitch?.isChecked == true) return
        if (!userWantsConnect && !isRedModeActive) {
            activateRedMode(Protocol.T2)
        }
    }

    /**
     * Offered only to limited accounts whose base limit is used up and who have no extension for
     * today; accepting stores 600 s keyed to today's dayKey, which lapses when the key changes.
     */
    internal fun offerAuthTimeExtension() {
        if (!isAdded) return
        val baseLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        if (baseLimit == -1 || usedSeconds < baseLimit) return

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val today = DailyTimeLimit.dayKey()
        if (prefs.getString("auth_time_extension_day", null) == today) return

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(org.amnezia.awg.R.string.auth_time_extension_title)
            .setMessage(org.amnezia.awg.R.string.auth_time_extension_message)
            .setPositiveButton(org.amnezia.awg.R.string.auth_time_extension_accept) { _, _ ->
                prefs.edit()
                    .putString("auth_time_extension_day", today)
                    .putInt("auth_time_extension_seconds", 600)
                    .apply()
                updateDailyLimitStatus()
            }
            .setNegativeButton(org.amnezia.awg.R.string.no, null)
            .show()
    }
    /**
     * Shows the cumulative totals from the stats broadcast, not transfer rates.
     */
    private fun updateClashStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    /**
     * Same display for T1, fed by the main loop from the bound tunnel's statistics.
     */
    private fun updateAmneziaStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    /**
     * Binary units with one decimal: 1,572,864 bytes gives "1.5 MB", 1536 gives "1.5 KB", and 1023
     * gives "1023 B".
     */
    private fun formatVolume(bytes: Float): String {
        return when {
            bytes >= 1073741824 -> String.format(Locale.US, "%.1f GB", bytes / 1073741824)
            bytes >= 1048576 -> String.format(Locale.US, "%.1f MB", bytes / 1048576)
            bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024)
            else -> "${bytes.toInt()} B"
        }
    }

    private fun changeServer() {
        isRedModeActive = false
        if (!isFallbackEnabled) {
            applySelectedCountry()
        } else if (currentMode == Mode.HARD) {
            hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
        } else {
            fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
        }
        savePersistentData()
        updateModeUI()
        if (binding?.tunnelSwitch?.isChecked == true) reconnectCurrentSelection()
    }




    /**
     * Signs out in a coroutine: cancels automatic signal sync, ends the session, clears remembered
     * credentials, clears the billing cache, resets fields and preferences to guest values and
     * stops any connection.
     */
    private fun logout() {
        lifecycleScope.launch {
            SignalSyncWorker.cancelAutomatic(requireContext())
            XTeleportSession.logout()
            // A failure to clear remembered credentials is ignored so the sign-out still
            // completes, while cancellation is rethrown.
            try {
                XTeleportSession.rememberedCredentials.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
            XTeleportBillingCache.clear(requireContext())

            isGuestMode = true
            userName = "guest"
            userToken = null
            hasActiveTariff = false
            userWantsConnect = false
            usedSeconds = 0

            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean("is_guest", true)
                .putString("user_name", "guest") 
                .putBoolean("has_tariff", false)
                .putBoolean("hasUnlimitedXpn", false)
                .putBoolean("user_wants_connect", false)
                .putInt("used_seconds", 0)
                .apply()

            disconnectAll()
            updateUserInfoUI()
        }
    }

    /**
     * Вызывается после успешного входа: переносит в UI данные авторизованного пользователя
     * и его сервисы (учётка + список сервисов → entitlements).
     */
    fun onAuthSuccess(user: User) {
        // Throws if no token is stored yet, so the caller must have saved the session before
        // reporting success.
        val freshToken = XTeleportSession.manager.currentToken()
            ?: throw IllegalStateException("Authenticated UI opened before accessToken was saved")

        userName = user.login
        userToken = freshToken
        isGuestMode = false
        isSessionExpiredDialogShown = false
        // Cached billing is reused only for the same user id, so another account's services never
        // seed this one.
        val cachedBilling = XTeleportBillingCache.load(requireContext())
            ?.takeIf { it.user.id == user.id }
        val services = cachedBilling?.services ?: emptyList()
        XTeleportSession.userData.setInitialUser(user, services)

        // Entitlements рассчитываются из пользователя и списка его сервисов.
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        XTeleportBillingCache.save(requireContext(), user, services)

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // Read after saveEntitlements, so the tariff flag reflects the entitlements just saved for
        // this user.
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)

        prefs.edit().apply {
            putString("user_name", user.login)
            putBoolean("is_guest", false)
        }.apply()

        updateUserInfoUI()
        SignalSyncWorker.enqueueImmediate(requireContext())
        lifecycleScope.launch { refreshSignalsNow() }
        lifecycleScope.launch {
            // The three tasks run in parallel under supervisorScope, so one child failing does not
            // cancel the others by itself; an exception rethrown by an await does end the block
            // and cancels the tasks still running.
            supervisorScope {
                val service = async { XtpnConfigClient(requireContext()).checkAndUpdateService(CoreApi.get()) }
                val initialKeys = async {
                    XTeleportSession.manager.syncDecoyInitialDevices(
                        DesktopLiteApi(requireContext().applicationContext),
                        XTeleportDecoyKeyGenerator(),
                    )
                }
                val expiredOrphans = async {
                    XTeleportSession.manager.reconcileExpiredCredentialCleanup(
                        DesktopLiteApi(requireContext().applicationContext),
                    )
                }
                service.await()
                initialKeys.await()
                expiredOrphans.await()
            }
        }

        // The switch is checked first and then setTunnelState(null, true) runs the normal connect
        // path with quota and consent checks.
        if (ConnectionStartupPolicy.shouldAutoConnectAfterAuthentication(true)) {
            binding?.tunnelSwitch?.isChecked = true
            setTunnelState(null, true)
        } else {
            userWantsConnect = false
            // Declining to connect still issues a desired=false generation, so connect work from
            // before the sign-in becomes stale.
            connectionGeneration = ConnectionCommandStore.next(requireContext(), desired = false)
            savePersistentData()
            syncVisibleConnectionState(false)
        }

        // The voucher prompt is marked as seen before it is shown, so it appears once per stored
        // preferences.
        if (!prefs.getBoolean("has_seen_voucher_prompt", false)) {
            prefs.edit().putBoolean("has_seen_voucher_prompt", true).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.voucher_prompt_title)
                .setMessage(R.string.voucher_prompt_msg)
                .setPositiveButton(R.string.voucher_prompt_btn_yes) { _, _ ->
                    BillingDialogFragment().show(childFragmentManager, "billing")
                }
                .setNegativeButton(R.string.voucher_prompt_btn_no, null)
                .show()
        }
    }

    // Текущий токен сессии; null, если пользователь не авторизован.
    fun getUserToken(): String? = XTeleportSession.manager.currentToken()

    /**
     * Останавливает фоновые задачи подключения перед сборкой отчёта для поддержки.
     */
    fun prepareForSupportReport() {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        connectionJob?.cancel()
        connectionJob = null
        isConnectingInProcess = false
    }

    fun getUserName(): String = userName

    /**
     * Saves entitlements and the billing cache, rereads the tariff flag, and checks the expiry
     * pushes against the stored expiry date.
     */
    private fun applyTariffState(user: User, services: List<UserService>) {
        // 1. Сохраняем entitlements и обновляем флаг тарифа
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        hasActiveTariff = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("hasUnlimitedXpn", false)
        XTeleportBillingCache.save(requireContext(), user, services)

        // 2. Запускаем проверку пушей на истечение срока тарифа
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val expiredTimeStr = prefs.getString("premium_expires_at", null)
        NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiredTimeStr)
    }

    /**
     * Runs refreshProfileNow on the lifecycle scope; callers do not wait for it.
     */
    fun refreshProfile() { lifecycleScope.launch { refreshProfileNow() } }

    // Загружает профиль и сервисы пользователя и применяет результат к UI.
    suspend fun refreshProfileNow() {
        // Without a token there is no account to refresh.
        if (XTeleportSession.manager.currentToken() == null) return
        // Content applies the new tariff and redraws; SessionExpired opens the re-login dialog;
        // NetworkError only logs, keeping the data already shown.
        when (val state = XTeleportSession.userData.refresh(
            { XTeleportSession.manager.fetchProfile() },
            { XTeleportSession.manager.fetchServices() },
        )) {
            is UserDataState.Content -> {
                applyTariffState(state.data.user, state.data.services)
                updateUserInfoUI()
                updateBottomStatus()
            }
            is UserDataState.SessionExpired -> handleSessionExpired()
            is UserDataState.NetworkError -> {
                val generation = XTeleportSession.manager.credentials()?.generation ?: 0L
                Log.w(TAG, "endpoint=user/profile,user/services generation=$generation state=NetworkError")
            }
            is UserDataState.Loading, UserDataState.Empty -> Unit
        }
    }

    /**
     * Guarded so repeated expiry reports show one dialog. On dismiss the flag stays set while the
     * session state is still SessionExpired, so the dialog does not return until onAuthSuccess
     * clears it.
     */
    fun handleSessionExpired() {
        if (!isAdded || isSessionExpiredDialogShown) return
        isSessionExpiredDialogShown = true
        // Dropping the cached token stops signal refreshes and server acks until the next sign-in.
        userToken = null
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setPositiveButton(R.string.session_expired_login) { _, _ ->
                AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                isSessionExpiredDialogShown = XTeleportSession.manager.state.value is SessionState.SessionExpired
            }
            .show()
    }

    /**
     * Same effect as the Content branch of refreshProfileNow, for profile data fetched elsewhere.
     */
    fun applyRefreshedProfile(user: User, services: List<UserService>) {
        applyTariffState(user, services)
        updateUserInfoUI()
        updateBottomStatus()
    }

    fun showBillingDialog() {
        BillingDialogFragment().show(childFragmentManager, "billing")
    }

    /**
     * Повторно ставит загрузку конфига в очередь, если сессия авторизована,
     * а загрузка ключа требует повтора.
     */
    private fun retryRemoteKeySyncIfNeeded(context: Context) {
        if (
            XTeleportSession.manager.state.value is SessionState.Authenticated &&
            RemoteKeyUpdateManager.needsDownloadRetry(context)
        ) {
            RemoteConfigWorker.enqueueImmediate(context)
        }
    }


    


    /**
     * The signature is recorded before the dialog opens, so the policy can refuse a second prompt
     * for the same pending update, even after a decline. Accepting opens a non-cancelable progress
     * dialog and runs applyRemoteKeyUpdate; isKeyUpdateApplying guards against a second accept.
     */
    private fun maybeShowRemoteKeyUpdateDialog() {
        if (!isAdded) return
        val context = requireContext()
        val signature = RemoteKeyUpdateManager.pendingUpdateSignature(context)
        val shouldShow = RemoteKeyPromptPolicy.shouldShow(
            isAdded,
            signature,
            lastPromptedRemoteKeySignature,
            isKeyUpdateDialogShown,
            isKeyUpdateApplying,
            RemoteKeyUpdateManager.isManualUpdateActive(context)
        )
        if (!shouldShow) return

        lastPromptedRemoteKeySignature = signature
        isKeyUpdateDialogShown = true
        val count = RemoteKeyUpdateManager.pendingUpdateCount(context)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(org.amnezia.awg.R.string.remote_key_update_title)
            .setMessage(getString(org.amnezia.awg.R.string.remote_key_update_message, count))
            .setPositiveButton(org.amnezia.awg.R.string.remote_key_update_accept) { _, _ ->
                if (isKeyUpdateApplying) return@setPositiveButton
                isKeyUpdateApplying = true
                val progress = ProgressBar(context).apply {
                    val pad = (24 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                }
                val progressDialog = MaterialAlertDialogBuilder(context)
                    .setMessage(org.amnezia.awg.R.string.remote_key_update_progress)
                    .setView(progress)
                    .setCancelable(false)
                    .show()
                lifecycleScope.launch { applyRemoteKeyUpdate(context, progressDialog) }
            }
            .setNegativeButton(org.amnezia.awg.R.string.remote_key_update_decline) { _, _ ->
                RemoteKeyUpdateManager.declinePendingUpdate(context)
            }
            .setCancelable(false)
            .create()
        // Cleared on dismiss so a later, different update can be prompted.
        dialog.setOnDismissListener { isKeyUpdateDialogShown = false }
        dialog.show()
    }

    /**
     * Called after the settings change; redraws, and offers a pending signal only when alerts are
     * on.
     */
    fun applySettingsPreferences() {
        if (!isAdded) return
        updateModeUI()
        if (areThreatAlertsEnabled()) {
            showNextSignal()
        }
    }

    fun onRemoteKeysInstalled() {
        if (!isAdded) return
        reconnectAfterRemoteKeyUpdate()
    }

    /**
     * Alerts default to on when the setting was never stored.
     */
    private fun areThreatAlertsEnabled(): Boolean {
        return requireContext()
            .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean(XTeleportSettingsDialogFragment.THREAT_ALERTS_ENABLED, true)
    }

    /**
     * The risk indicator also defaults to on; it only affects the censorship dots in HARD.
     */
    private fun isRiskIndicatorEnabled(): Boolean {
        return requireContext()
            .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean(XTeleportSettingsDialogFragment.RISK_INDICATOR_ENABLED, true)
    }

    /**
     * Only when the switch is on; reconnectCurrentSelection additionally needs the connect intent,
     * so new keys take effect only on a wanted live connection.
     */
    internal fun reconnectAfterRemoteKeyUpdate() {
        val switch = binding?.tunnelSwitch ?: return
        if (!switch.isChecked) return
        reconnectCurrentSelection()
    }

    /**
     * Re-arms listeners, receiver and main loop, then in a coroutine reloads state, refreshes the
     * profile, binds the UP tunnel or the selected client tunnel, and reconciles: an unwanted
     * running connection is stopped, a wanted missing one started, and Red Mode left outside a
     * Russian locale.
     */
    override fun onResume() {
        super.onResume()
        requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(signalsPreferenceListener)
        requireContext().getSharedPreferences(RemoteKeyUpdateManager.PREFS_NAME, Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        maybeShowRemoteKeyUpdateDialog()
        SignalSyncWorker.enqueueImmediate(requireContext())
        // Posted: the fragment's lifecycle reaches RESUMED only after onResume returns.
        view?.post { showNextSignal() }
        timerActive = true
        backgroundDrawable?.start()
        ContextCompat.registerReceiver(
            requireContext(),
            clashReceiver,
            IntentFilter().apply {
                addAction("org.amnezia.awg.ACTION_GET_STATS")
                addAction("STOPPED")
                addAction("org.amnezia.awg.ACTION_FAILOVER_APPLIED")
                addAction("org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_PAUSED")
                addAction("org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_RESTORED")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        lifecycleScope.launch {
            loadPersistentData()
            updateModeUI()
            if (XTeleportSession.manager.currentToken() != null) {
                try {
                    refreshProfileNow()
                } catch (e: CancellationException) {
                    Log.i(TAG, "Resume profile refresh cancelled: ${e.message ?: "no reason"}")
                    throw e
                } catch (e: Exception) {
                    // On a failed refresh the expiry pushes are still checked from the cached
                    // expiry date.
                    val premiumExpiresAt = requireContext()
                        .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                        .getString("premium_expires_at", null)
                    NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), premiumExpiresAt)
                }
            }

            if (!geoIpChecked) detectCountry()

            val tunnels = Application.tunnelManager.getTunnels()
            val activeTunnel = tunnels.firstOrNull { it.state == Tunnel.State.UP }

            if (activeTunnel != null) {
                // An UP tunnel is bound first so the screen shows the tunnel really running rather
                // than the stored selection.
                binding?.setTunnel(activeTunnel)
            } else {
                val clientTunnelName = "client${fastConfigIndex + 1}"
                val fallback = tunnels.get(clientTunnelName) ?: tunnels.get("client1")
                binding?.setTunnel(fallback)
            }

            val isClashActive = isServiceRunning(ClashService::class.java)
            // T1 counts as active with an UP tunnel or a running VPN service.
            val isAmneziaActive = activeTunnel != null || isServiceRunning(GoBackend.VpnService::class.java)
            val isReallyActive = isClashActive || isAmneziaActive

            // The switch shows the real backend state before the intent is compared with it below.
            binding?.tunnelSwitch?.setCheckedInternal(isReallyActive)
            updateBreakerState(if (isReallyActive) Tunnel.State.UP else Tunnel.State.DOWN)
            updateBottomStatus()
            
            // Bring the actual connection in line with what the user last asked for
            if (isRedModeActive && !isRussianLocale()) {
                deactivateRedMode()
            } else {
                if (isReallyActive && !userWantsConnect) disconnectAll()
                if (!isReallyActive && userWantsConnect) setTunnelState(null, true)
            }
            
            // Short pause before fetching signals; this fetch runs once per resume and the main
            // loop handles later ones.
            delay(500)
            refreshSignalsNow()
        }
        // Started synchronously, so the loop runs alongside the coroutine above from the first
        // second.
        startMainLoop()
    }

    /**
     * Detection failures are logged and geoIpChecked stays false, so the next resume tries again.
     */
    private fun detectCountry() {
        lifecycleScope.launch {
            try {
                userCountry = CountryDetector.detectCountry(requireContext())
                geoIpChecked = true
                savePersistentData()
            } catch (e: Exception) { Log.e(TAG, "Country detection failed", e) }
        }
    }












    /**
     * One pass per second while resumed: adopts the stored intent and used time, reads the real
     * backend state and reconciles it, updates T1 traffic, and runs service checks and signal
     * refreshes at their own intervals. A detached fragment has no context, so its pass only
     * sleeps.
     */
    private fun startMainLoop() {
        lifecycleScope.launch {
            while (timerActive) {
                context?.let { ctx ->
                        val prefs = ctx.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)

                        // 1. УМНЫЙ СИНХРОНИЗАТОР
                        val storedWantsConnect = prefs.getBoolean(USER_WANTS_CONNECT_PREF_KEY, false)
                        // The stored intent wins, so a change written by another component takes
                        // effect within one pass.
                        if (storedWantsConnect != userWantsConnect) userWantsConnect = storedWantsConnect

                        usedSeconds = prefs.getInt("used_seconds", 0)
                        updateDailyLimitStatus()

                        // Verify runtime state instead of trusting intent only.
                        val amneziaIsUp = Application.tunnelManager.getTunnels().any {
                            // TOGGLE counts as up, so a tunnel in transition is neither restarted
                            // nor treated as gone.
                            it.state == Tunnel.State.UP || it.state == Tunnel.State.TOGGLE
                        }
                        val clashIsRunning = isServiceRunning(ClashService::class.java)
                        val vpnIsRunning = isServiceRunning(GoBackend.VpnService::class.java)
                        val reallyUp = amneziaIsUp || clashIsRunning || vpnIsRunning

                        // A wanted, running connection is shown as connected and any pending
                        // remote key download is retried.
                        if (userWantsConnect && reallyUp) {
                            syncVisibleConnectionState(showConnected = true)
                            retryRemoteKeySyncIfNeeded(ctx)
                        }

                        // Not while a teardown runs, so disconnectAll is not re-entered every
                        // second.
                        if (!userWantsConnect && reallyUp && !isDisconnecting) {
                            disconnectAll()
                        }

                        if (!reallyUp) {
                            val uiIsChecked = binding?.tunnelSwitch?.isChecked == true
                            val redTransitionActive = redModeTransitionJob?.isActive == true
                            // Nothing is running: the policy decides whether the
                            // requested connection has to be started again.
                            if (ConnectionTransitionPolicy.shouldKickstartMissingConnection(
                                    userWantsConnect,
                                    uiIsChecked,
                                    false,
                                    isConnectingInProcess,
                                    isDisconnecting,
                                    redTransitionActive
                                )
                            ) {
                                connectRequestedProtocol()
                            } else if (!isDisconnecting &&
                                redModeTransitionJob?.isActive != true &&
                                !userWantsConnect &&
                                binding?.tunnelSwitch?.isChecked == true
                            ) {
                                // A checked switch with no intent and nothing running is cleared
                                // and the cleared intent saved.
                                userWantsConnect = false
                                savePersistentData()
                                syncVisibleConnectionState(showConnected = false)
                            }
                        }

                        // Only T1 is polled here; T2 totals arrive through the stats broadcast.
                        if (userWantsConnect && binding?.tunnelSwitch?.isChecked == true && activeProtocol == Protocol.T1) {
                            binding?.tunnel?.statistics?.let { stats -> updateAmneziaStats(stats.totalRx(), stats.totalTx()) }
                        }
                        // Every 15 s outside Red Mode; runServiceCheckers adds its own 8 s guard
                        // against other callers.
                        if (!isRedModeActive && System.currentTimeMillis() - lastServiceCheckTime >= 15_000L) {
                            runServiceCheckers()
                        }

                        // Threat alerts are refreshed at most every 5 minutes.
                        if (areThreatAlertsEnabled() &&
                            System.currentTimeMillis() - lastSignalRefreshTime >= SIGNAL_REFRESH_INTERVAL_MS
                        ) {
                            refreshSignalsNow()
                        }

                }
                delay(MAIN_LOOP_INTERVAL_MS)
            }
        }
    }

    /**
     * Moves to the next slot after a failed connect. Red Mode is never rotated; without fallback
     * the selected country gets a new random slot; otherwise HARD or T2 advances hardConfigIndex
     * and T1 advances fastConfigIndex with wrap-around, so with 3 T2 slots index 2 becomes 0. It
     * then notifies and reconnects.
     */
    private fun rotateConnection() {
        if (isRedModeActive) {
            Log.i(TAG, "Ignoring automatic rotation while Red Alert transport is pinned")
            return
        }
        if (!isFallbackEnabled) {
            applySelectedCountry()
            reconnectCurrentSelection()
            return
        }

        // HARD pins rotation to T2 even if T1 was active.
        if (currentMode == Mode.HARD || activeProtocol == Protocol.T2) {
            activeProtocol = Protocol.T2
            hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
        } else {
            activeProtocol = Protocol.T1
            fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
        }

        savePersistentData()
        updateModeUI()
        NotificationHelper.showSystemNotification(requireContext(), "SERVER_CHANGE")
        reconnectCurrentSelection()
    }

    /**
     * Checks the daily limit once per connect: if used seconds already reach the base plus today's
     * extension, it shows the limit notice and refreshes the counter; unlimited accounts and time
     * still left end the check at once.
     */
    private fun startFallbackMonitoring() {
        fallbackJob?.cancel()
        fallbackJob = lifecycleScope.launch {
            val limit = DailyTimeLimit.secondsFor(
                hasActiveTariff,
                isGuestMode
            )
            val extensionPrefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            val extensionSeconds =
                if (extensionPrefs.getString(AUTH_TIME_EXTENSION_DAY_PREF_KEY, null) == DailyTimeLimit.dayKey()) {
                    extensionPrefs.getInt(AUTH_TIME_EXTENSION_PREF_KEY, 0)
                } else {
                    0
                }
            // -1 means no daily limit.
            if (limit == -1 || usedSeconds < limit + extensionSeconds) return@launch
            withContext(Dispatchers.Main) {
                showDailyLimitReached()
                updateDailyLimitStatus()
            }
        }
    }

    private fun checkInternetConnectivity(): Boolean {
        val checkDomains = listOf("cnn.com", "bbc.co.uk", "telegram.org")
        var reachableDomains = 0
        for (domain in checkDomains) {
            try {
                val address = java.net.InetAddress.getByName(domain)
                if (address != null) {
                    val socket = java.net.Socket()
                    socket.connect(InetSocketAddress(address, 80), 2_500)
                    socket.close()
                    reachableDomains++
                }
            } catch (_: Exception) {
            }
        }
        return reachableDomains >= 2
    }

    /**
     * Marks the four checkers as unknown, then probes each domain in turn on the IO dispatcher and
     * posts each result to the main thread as it arrives, so the dots turn one after another.
     */
    private fun runServiceCheckers() {
        val now = System.currentTimeMillis()
        // Never run twice within 8s.
        if (now - lastServiceCheckTime < 8_000L) return
        lastServiceCheckTime = now

        updateServiceCheckerUI("x", null)
        updateServiceCheckerUI("youtube", null)
        updateServiceCheckerUI("instagram", null)
        updateServiceCheckerUI("telegram", null)

        lifecycleScope.launch(Dispatchers.IO) {
            val services = mapOf("x" to "x.com", "youtube" to "youtube.com", "instagram" to "instagram.com", "telegram" to "telegram.org")
            for ((key, domain) in services) {
                val isOnline = checkServiceAvailability(domain)
                withContext(Dispatchers.Main) { updateServiceCheckerUI(key, isOnline) }
            }
        }
    }

    /**
     * Available means the name resolves and a TCP connection to port 443 opens within 2 s; any
     * exception, including a timeout or failed lookup, counts as unavailable. It blocks, so it
     * runs on the IO dispatcher.
     */
    private fun checkServiceAvailability(domain: String): Boolean {
        try {
            val address = java.net.InetAddress.getByName(domain)
            if (address != null) {
                val socket = java.net.Socket()
                // 2 s connect timeout per domain.
                socket.connect(InetSocketAddress(address, 443), 2_000)
                socket.close()
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * true, false and null get three distinct tints for up, down and checking; an unknown key or a
     * missing view is ignored.
     */
    internal fun updateServiceCheckerUI(serviceKey: String, available: Boolean?) {
        val (dot, text) = when (serviceKey) {
            "telegram" -> Pair(binding?.statusDotTelegram, binding?.statusTextTelegram)
            "x" -> Pair(binding?.statusDotX, binding?.statusTextX)
            "youtube" -> Pair(binding?.statusDotYoutube, binding?.statusTextYoutube)
            "instagram" -> Pair(binding?.statusDotInstagram, binding?.statusTextInstagram)
            else -> return
        }
        if (dot == null || text == null) return
        val color = when (available) {
            true -> 0xFF00D778.toInt()
            false -> 0xFFFF4D55.toInt()
            null -> 0xFF687980.toInt()
        }
        dot.backgroundTintList = ColorStateList.valueOf(color)
        text.setTextColor(color)
    }

    /**
     * Matches the class name among services reported by ActivityManager; any exception counts as
     * not running. getRunningServices is deprecated and from Android 8 reports only the caller's
     * own services.
     */
    internal fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        @Suppress("DEPRECATION")
        try {
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.className == serviceClass.name) {
                    return true
                }
            }
        } catch (_: Exception) {
        }
        return false
    }




    /**
     * Stores the language and recreates the activity, which rebuilds the screen with the new
     * locale.
     */
    private fun setLanguage(lang: String, region: String = "") {
        requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .edit().putString("app_language", lang).apply()
        activity?.recreate()
    }

    /**
     * Shows the flag and code of the current locale's language; languages outside the six listed
     * show EN.
     */
    private fun updateLangButtonLabel() {
        val lang = resources.configuration.locales[0].language
        val (flag, code) = when (lang) {
            "zh" -> Pair("🇨🇳", "ZH")
            "tr" -> Pair("🇹🇷", "TR")
            "ru" -> Pair("🇷🇺", "RU")
            "fr" -> Pair("🇫🇷", "FR")
            "fa" -> Pair("🇮🇷", "FA")
            "de" -> Pair("🇩🇪", "DE")
            else -> Pair("🇬🇧", "EN")
        }
        binding?.tvLangFlag?.text = flag
        binding?.tvLangCode?.text = code
    }

    /**
     * Builds the bottom sheet in code: a title, one row per language with the current one
     * highlighted and ticked, inside a scroll view under a drag handle. Choosing the current
     * language only closes the sheet.
     */
    private fun showLanguagePicker() {
        data class LangOption(val flag: String, val name: String, val code: String, val region: String = "")

        val langs = listOf(
            LangOption("🇬🇧", "English",   "en"),
            LangOption("🇷🇺", "Русский",   "ru"),
            LangOption("🇩🇪", "Deutsch",   "de"),
            LangOption("🇮🇷", "فارسی",     "fa", "IR"),
            LangOption("🇫🇷", "Français",  "fr"),
            LangOption("🇹🇷", "Türkçe",    "tr", "TR"),
            LangOption("🇨🇳", "中文",       "zh", "CN")
        )
        val ctx = requireContext()
        val currentLang = resources.configuration.locales[0].language
        val bottomSheet = BottomSheetDialog(ctx)

        val container = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, 32, 0, 48)
        }

        // Заголовок
        container.addView(TextView(ctx).apply {
            text = getString(R.string.lang_title)
            setTextColor(android.graphics.Color.WHITE)
            textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = android.view.Gravity.CENTER
            setPadding(32, 0, 32, 24)
        })

        langs.forEach { opt ->
            val isSelected = opt.code == currentLang
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(48, 20, 48, 20)
                isClickable = true
                isFocusable = true
                background = if (isSelected)
                    android.graphics.drawable.ColorDrawable(0x1500E5FF)
                else {
                    val attrs = android.util.TypedValue()
                    ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, attrs, true)
                    androidx.core.content.ContextCompat.getDrawable(ctx, attrs.resourceId)
                }
            }

            val flagView = TextView(ctx).apply {
                text = opt.flag
                textSize = 24f
                setPadding(0, 0, 20, 0)
            }
            val nameView = TextView(ctx).apply {
                text = opt.name
                textSize = 15f
                setTextColor(if (isSelected) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_START
            }
            val checkView = TextView(ctx).apply {
                text = if (isSelected) "✓" else ""
                textSize = 16f
                setTextColor(0xFF00E5FF.toInt())
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            row.addView(flagView); row.addView(nameView); row.addView(checkView)
            row.setOnClickListener {
                bottomSheet.dismiss()
                if (opt.code != currentLang) {
                    setLanguage(opt.code, opt.region)
                }
            }
            container.addView(row)
        }

        // Скролл если языков много
        val scroll = android.widget.ScrollView(ctx).apply { addView(container) }
        val outer = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(0xFF12121F.toInt())
            // Тонкая полоска-хендл
            val handle = android.view.View(ctx).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(120, 6).also {
                    it.gravity = android.view.Gravity.CENTER_HORIZONTAL
                    it.topMargin = 16; it.bottomMargin = 8
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 8f
                    setColor(0x55FFFFFF)
                }
            }
            addView(handle); addView(scroll)
        }
        bottomSheet.setContentView(outer)
        bottomSheet.show()
    }

    /**
     * A missing token is treated as empty, so guests get the sign-in toast instead of the warning
     * dialog.
     */
    private fun handleNothingWorksClicked() {
        val token = getUserToken() ?: ""
        if (token.isEmpty()) {
            android.widget.Toast.makeText(context, R.string.msg_login_first, android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.nothing_works_warning_title))
            .setMessage(getString(R.string.nothing_works_warning_msg))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                sendNothingWorksReport(token)
            }
            .setNegativeButton(getString(R.string.no), null)
            .show()
    }

    /**
     * Without location permission the token is parked and the permission request launched; its
     * callback submits the report.
     */
    private fun sendNothingWorksReport(token: String) {
        val context = requireContext()
        if (!DeviceLocationCollector.hasPermission(context)) {
            pendingNothingWorksToken = token
            reportLocationPermissionLauncher.launch(DeviceLocationCollector.requiredPermissions)
            return
        }

        submitNothingWorksReport(token)
    }

    /**
     * Stops connection jobs first so nothing reconnects during the report. Success shows a
     * confirmation; any exception from submit opens the censorship dialog with the eSIM and remote
     * browser options.
     */
    private fun submitNothingWorksReport(token: String) {
        prepareForSupportReport()
        lifecycleScope.launch {
            try {
                SupportReportCoordinator.submit(
                    requireContext(),
                    token,
                    getString(R.string.report_nothing_works_title)
                )
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.nothing_works_success_title))
                    .setMessage(getString(R.string.nothing_works_success_msg))
                    .setPositiveButton("OK", null)
                    .show()
            } catch (e: Exception) {
                showCensorshipDialog()
            }
        }
    }

    private fun showCensorshipDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.nothing_works_censorship_title))
            .setMessage(getString(R.string.nothing_works_censorship_msg))
            .setPositiveButton(getString(R.string.nothing_works_btn_order_esim)) { _, _ ->
                EsimDialogFragment().show(childFragmentManager, "esim")
            }
            .setNegativeButton(getString(R.string.nothing_works_btn_order_rdp)) { _, _ ->
                RemoteBrowserDialogFragment().show(childFragmentManager, "browser")
            }
            .setNeutralButton(getString(R.string.btn_close), null)
            .show()
    }

    /**
     * At most one signal at a time, only with alerts on and only while resumed;
     * SignalDisplayPolicy.next chooses which active signal comes next.
     */
    internal fun showNextSignal() {
        if (displayedSignalId != null || !isAdded || !areThreatAlertsEnabled() ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        val signal = SignalDisplayPolicy.next(SignalStore.active(requireContext())) ?: return
        showSignalDialog(signal)
    }

    /**
     * Builds a non-cancelable dialog with the message and a "do not show again" box. For
     * forced-read signals Close stays disabled until the text cannot scroll further down. Ticking
     * the box acknowledges the signal on close; otherwise it may be offered again.
     */
    private fun showSignalDialog(signal: Signal) {
        if (displayedSignalId != null || !isAdded || !areThreatAlertsEnabled()) return
        // A signal is forced-read by its type or by its flag.
        val readFully = signal.type == "forced_read" || signal.forced_read
        val scroll = ScrollView(requireContext())
        val content = TextView(requireContext()).apply {
            text = signal.message ?: ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        scroll.addView(content)

        val hideCheckbox = CheckBox(requireContext()).apply {
            text = getString(R.string.signal_do_not_show_again)
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
        }

        val body = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ))
            addView(hideCheckbox, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(signal.title?.takeUnless { it.isBlank() } ?: signalTypeTitle(signal.type))
            .setView(body)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_close, null)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener {
            // Each slot is cleared only if it still refers to this dialog, so a newer dialog's
            // state is not wiped.
            if (activeSignalDialog === dialog) activeSignalDialog = null
            if (displayedSignalId == signal.id) displayedSignalId = null
            if (isAdded) updateModeUI()
        }
        dialog.setOnShowListener {
            val closeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Close is enabled for ordinary signals, and for forced-read ones once the scroll view
            // cannot move down any more.
            val updateCloseState = {
                closeButton.isEnabled = !readFully || !scroll.canScrollVertically(1)
            }
            updateCloseState()
            if (readFully) {
                closeButton.isEnabled = false
                scroll.viewTreeObserver.addOnScrollChangedListener(updateCloseState)
                // Posted so the first check runs after layout, when the scroll view knows whether
                // its text fits without scrolling.
                scroll.post(updateCloseState)
            }
            closeButton.setOnClickListener {
                closeButton.isEnabled = false // double-tap guard
                if (hideCheckbox.isChecked) acknowledgeSignal(signal.id)
                dialog.dismiss()
            }
        }

        // show can throw; then no id is recorded and the next trigger tries again.
        runCatching { dialog.show() }.onSuccess {
            displayedSignalId = signal.id
            activeSignalDialog = dialog
        }.onFailure {
            Log.w("TunnelListFragment", "Failed to display in-app alert ${signal.id}", it)
        }
    }







    /**
     * One pending signal opens directly; several open a picker labelled by title, then message,
     * then type name, whichever is first non-blank.
     */
    private fun showAllActiveSignals() {
        if (displayedSignalId != null || !isAdded) return
        if (!areThreatAlertsEnabled()) return
        val pending = SignalDisplayPolicy.pending(SignalStore.active(requireContext()))
        if (pending.isEmpty()) return
        if (pending.size == 1) {
            showSignalDialog(pending.single())
        } else {
            val labels = pending.map { signal ->
                signal.title?.takeIf { it.isNotBlank() }
                    ?: signal.message?.takeIf { it.isNotBlank() }
                    ?: signalTypeTitle(signal.type)
            }.toTypedArray()
            lateinit var picker: AlertDialog
            picker = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.signal_choose_message)
                .setItems(labels) { _, index ->
                    val selected = pending[index]
                    picker.dismiss()
                    // Open the chosen alert after the picker has closed.
                    binding?.root?.post { showSignalDialog(selected) }
                }
                .setNegativeButton(R.string.btn_close, null)
                .create()
            picker.setOnDismissListener {
                if (activeSignalDialog === picker) activeSignalDialog = null
                if (displayedSignalId == PICKER_DISPLAY_ID) displayedSignalId = null
            }
            runCatching { picker.show() }.onSuccess {
                displayedSignalId = PICKER_DISPLAY_ID
                activeSignalDialog = picker
            }.onFailure { error ->
                Log.w(TAG, "Failed to display in-app alert list", error)
            }
        }
    }

    /**
     * The signal is hidden locally at once; the server acknowledgement is queued only with a
     * token, so guests keep only the local one.
     */
    private fun acknowledgeSignal(id: String) {
        val ctx = requireContext().applicationContext
        SignalStore.acknowledgeLocally(ctx, id)
        updateModeUI()
        val token = userToken ?: return
        lifecycleScope.launch {
            SignalAckWorker.enqueue(token, id, ctx)
        }
    }

    /**
     * Sends the app language and then fetches signals inside one runCatching, so a failed language
     * update also skips the fetch. Success replaces the stored signals; in both cases the marquee
     * is redrawn and the next signal offered.
     */
    private suspend fun refreshSignalsNow() {
        if (!areThreatAlertsEnabled()) return
        val token = userToken ?: return
        lastSignalRefreshTime = System.currentTimeMillis()
        runCatching {
            XTeleportClient.api.updateLanguage("Bearer $token", LanguageRequest(AppLanguage.current(requireContext())))
            XTeleportClient.api.getSignals("Bearer $token")
        }.onSuccess { response: SignalsResponse ->
            SignalStore.replace(requireContext(), response.alerts)
            updateModeUI()
            showNextSignal()
        }.onFailure { error ->
            Log.w(TAG, "Failed to refresh signals", error)
            updateModeUI()
            showNextSignal()
        }
    }

    /**
     * Title for signals without one; unknown types get the generic alert title.
     */
    private fun signalTypeTitle(type: String): String = getString(
        when (type) {
            "global" -> R.string.signal_type_global
            "forced_read" -> R.string.signal_type_forced_read
            "censorship_warning" -> R.string.signal_type_censorship_warning
            "emergency_banner" -> R.string.signal_type_emergency_banner
            "service_degradation" -> R.string.signal_type_service_degradation
            "government_blocking" -> R.string.signal_type_government_blocking
            "acknowledgement_modal" -> R.string.signal_type_acknowledgement_modal
            else -> R.string.notif_alert_title
        }
    )

    /**
     * Mirrors onResume: listeners and receiver are removed, errors such as never having registered
     * are ignored, the main loop is told to stop and the pending limit check cancelled. The
     * connection itself keeps running.
     */
    override fun onPause() {
        super.onPause()
        try {
            requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(signalsPreferenceListener)
            requireContext().getSharedPreferences(RemoteKeyUpdateManager.PREFS_NAME, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        } catch (e: Exception) {}
        timerActive = false
        fallbackJob?.cancel()
        backgroundDrawable?.stop()
        try {
            requireContext().unregisterReceiver(clashReceiver)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Dialogs and the animator are released before the binding is cleared, so their callbacks no
     * longer reach views that are gone.
     */
    override fun onDestroyView() {
        accessModeDialog?.dismiss()
        accessModeDialog = null
        activeSignalDialog?.dismiss()
        activeSignalDialog = null
        displayedSignalId = null
        shieldRimAnimator?.cancel()
        shieldRimAnimator = null
        binding = null
        super.onDestroyView()
    }

    /** Live stroke colour animation around the shield icon. */
    private fun startShieldRimAnimation() {
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
        shieldRimAnimator?.cancel()

        // Runs only for a wanted connection that is shown UP or has ClashService running;
        // otherwise the previous animator has just been cancelled and nothing restarts.
        if (!userWantsConnect ||
            (lastKnownState != org.amnezia.awg.backend.Tunnel.State.UP &&
                !isServiceRunning(org.amnezia.awg.backend.ClashService::class.java))
        ) {
            return
        }

        // In HARD with stats visible the stats copy of the shield is animated, otherwise the main
        // one.
        val statsVisible = currentMode == Mode.HARD &&
            binding?.llSpeedStats?.visibility == View.VISIBLE
        val card = if (statsVisible)
            binding?.cardProtectionIconStats
        else
            binding?.cardProtectionIcon
        val icon = if (statsVisible)
            binding?.ivProtectionStatusStats
        else
            binding?.ivProtectionStatus
        icon?.visibility = View.VISIBLE
        card?.strokeWidth = (2f * resources.displayMetrics.density).toInt().coerceAtLeast(2)

        // Cycles the stroke through three colours and back to the first every 1.8 s at a constant
        // pace, repeating until cancelled.
        shieldRimAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            0xFF00D778.toInt(),
            0xFF08D9F5.toInt(),
            0xFF7C5CFF.toInt(),
            0xFF00D778.toInt()
        ).apply {
            duration = 1800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                card?.strokeColor = animator.animatedValue as Int
            }
        }.also { it.start() }
    }

    /**
     * Cancels and drops the animator; the last stroke colour it set stays until updateBreakerState
     * repaints the cards.
     */
    private fun stopShieldRimAnimation() {
        shieldRimAnimator?.cancel()
        shieldRimAnimator = null
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
    }

    /**
     * Handles the inline Russia and World switches in a Russian locale. The switches are resynced
     * first, so they only move once a transition happens. Disconnected with World: leave Red Mode
     * and connect. Current destination: connect if disconnected. Otherwise Russia opens the Red
     * Mode dialog and World leaves Red Mode.
     */
    private fun requestAccessDestination(russia: Boolean) {
        syncInlineRedModeSwitch()
        if (!isRussianLocale()) return

        if (!russia && binding?.tunnelSwitch?.isChecked != true) {
            if (isRedModeActive) deactivateRedMode()
            setTunnelState(null, true)
            return
        }
        if (russia == isRedModeActive) {
            if (binding?.tunnelSwitch?.isChecked == true) return
            setTunnelState(null, true)
            return
        }
        if (russia) {
            showRedModeDialog()
        } else {
            deactivateRedMode()
        }
    }

    /**
     * Both switches are off while disconnected; while connected exactly one is on, following
     * isRedModeActive.
     */
    private fun syncInlineRedModeSwitch() {
        isSyncingRedModeSwitch = true
        val connected = binding?.tunnelSwitch?.isChecked == true
        binding?.switchRedModeInline?.isChecked = connected && isRedModeActive
        binding?.switchWorldModeInline?.isChecked = connected && !isRedModeActive
        isSyncingRedModeSwitch = false
    }








    /**
     * Turning fallback on while connected reconnects using the current slot; turning it off only
     * reveals the server dropdown outside FAST and waits for a country pick.
     */
    private fun handleFallbackChanged(isChecked: Boolean) {
        if (isFallbackEnabled == isChecked) return
        isFallbackEnabled = isChecked
        savePersistentData()

        binding?.serverDropdownTrigger?.isVisible = currentMode != Mode.FAST && !isChecked
        binding?.serverAccordionContent?.isVisible = false
        binding?.dropdownDivider?.isVisible = false

        if (isChecked && binding?.tunnelSwitch?.isChecked == true) {
            reconnectCurrentSelection()
        }
    }

    /**
     * Country groups offered for the node type that matches the active protocol, so the picker
     * changes with the protocol.
     */
    private fun availableCountryGroups(): List<RemoteKeyCountryGroup> =
        RemoteKeyUpdateManager.countryGroups(
            requireContext(),
            if (activeProtocol == Protocol.T1) NodeType.T1 else NodeType.T2
        )

    private fun availableCountries(): List<String> =
        availableCountryGroups().map { it.countryCode }

    /**
     * Scroll height is (rows * 70 + 8) dp, capped by 430 dp and 58% of the screen; 8 countries at
     * density 3 want 1704 px, and on a 2400 px screen the caps are 1290 and 1392 px, so 1290 px is
     * used.
     */
    private fun showServerPickerDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_server_picker, null)
        val list = view.findViewById<android.widget.LinearLayout>(R.id.server_picker_list)
        val scroll = view.findViewById<NestedScrollView>(R.id.server_picker_scroll)
        val dialog = MaterialAlertDialogBuilder(requireContext()).setView(view).create()

        // Picking a country turns fallback off through selectCountry and closes the picker.
        populateCountryRows(list) { country ->
            selectCountry(country)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.btn_close_server_picker).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnShowListener {
            val density = resources.displayMetrics.density
            val maxHeight = resources.displayMetrics.heightPixels
            val desiredHeight = ((availableCountries().size * 70 + 8) * density).toInt()
            val boundedHeight = min(desiredHeight, min((430 * density).toInt(), (maxHeight * 0.58f).toInt()))
            scroll.layoutParams = scroll.layoutParams.apply { height = boundedHeight }
            dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setDimAmount(0.78f)
            view.alpha = 0f
            view.translationY = 16 * density
            view.animate().alpha(1f).translationY(0f).setDuration(260)
                .setInterpolator(DecelerateInterpolator()).start()
        }
        dialog.show()
    }

    /**
     * Builds one row per available country group with flag, name, a current badge and the key
     * count. If selectedCountry is not offered for this protocol, the first country, or null when
     * there is none, is chosen and applied. With fallback on the highlighted row is the active
     * slot's country.
     */
    private fun populateCountryRows(container: android.widget.LinearLayout, onSelected: (String) -> Unit) {
        container.removeAllViews()
        val groups = availableCountryGroups()
        val countries = groups.map { it.countryCode }
        if (selectedCountry !in countries) {
            selectedCountry = countries.firstOrNull()
            applySelectedCountry()
        }

        val context = requireContext()
        val density = resources.displayMetrics.density
        val currentCountry = if (isFallbackEnabled) currentCountryKey() else selectedCountry
        groups.forEach { group ->
            val country = group.countryCode
            val selected = currentCountry == country
            val row = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    (62 * density).toInt()
                ).apply { bottomMargin = (8 * density).toInt() }
                setPadding((12 * density).toInt(), 0, (10 * density).toInt(), 0)
                isClickable = true
                isFocusable = true
                isSelected = selected
                background = RippleDrawable(
                    ColorStateList.valueOf(0x3308D9F5),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 16 * density
                        if (selected) {
                            setColor(0x2208D9F5)
                            setStroke((1.5f * density).toInt(), 0xFF08D9F5.toInt())
                        } else {
                            setColor(0xEB081D26.toInt())
                            setStroke((1 * density).toInt(), 0x4091B4BF)
                        }
                    },
                    null
                )
                setOnClickListener { onSelected(country) }
                contentDescription = if (selected) {
                    "${localizedCountryName(country)}, ${getString(R.string.server_picker_current)}"
                } else {
                    localizedCountryName(country)
                }
            }
            row.addView(MaterialCardView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt())
                radius = 16 * density
                cardElevation = 0f
                setCardBackgroundColor(0xFF071D26.toInt())
                strokeWidth = (1 * density).toInt()
                strokeColor = 0x4091B4BF
                addView(TextView(context).apply {
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = android.view.Gravity.CENTER }
                    text = countryFlag(country)
                    textSize = 15f
                })
            })
            row.addView(TextView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = (12 * density).toInt()
                }
                text = localizedCountryName(country)
                setTextColor(0xFFF4F7F8.toInt())
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            })
            if (selected) {
                row.addView(TextView(context).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        (24 * density).toInt()
                    ).apply {
                        marginStart = (6 * density).toInt()
                        marginEnd = (8 * density).toInt()
                    }
                    gravity = android.view.Gravity.CENTER
                    setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                    text = getString(R.string.server_picker_current).uppercase(Locale.getDefault())
                    setTextColor(0xFF00D778.toInt())
                    textSize = 9f
                    setTypeface(null, Typeface.BOLD)
                    background = GradientDrawable().apply {
                        cornerRadius = 10 * density
                        setColor(0x2200D778)
                        setStroke(1.coerceAtLeast(density.toInt()), 0xFF00D778.toInt())
                    }
                })
            }
            row.addView(TextView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Plural text chosen by the group's key count, which is also the number shown.
                text = resources.getQuantityString(
                    R.plurals.server_keys_count,
                    group.count,
                    group.count
                )
                setTextColor(0xFF9BA9AF.toInt())
                textSize = 11f
                gravity = android.view.Gravity.END
            })
            container.addView(row)
        }
    }

    /**
     * Codes with an app string use it; others use the platform country name in the current locale,
     * or the code itself when the platform has no name for it.
     */
    private fun localizedCountryName(countryCode: String): String = when (countryCode) {
        "NL" -> getString(R.string.country_netherlands)
        "SG" -> getString(R.string.country_singapore)
        "US" -> getString(R.string.country_usa)
        "FR" -> getString(R.string.country_france)
        "DE" -> getString(R.string.country_germany)
        "KZ" -> getString(R.string.country_kazakhstan)
        "JP" -> getString(R.string.country_japan)
        "ZZ" -> getString(R.string.country_unknown)
        else -> Locale("", countryCode)
            .getDisplayCountry(resources.configuration.locales[0])
            .ifBlank { countryCode }
    }

    /**
     * null in Red Mode; without fallback the chosen country; with fallback the group whose slots
     * contain the active index, so T2 index 4 with a group holding slots 3 and 4 returns that
     * group's code, and "ZZ" when no group contains it.
     */
    private fun currentCountryKey(): String? {
        if (isRedModeActive) return null
        if (!isFallbackEnabled) return selectedCountry
        val activeSlot = if (activeProtocol == Protocol.T1) fastConfigIndex else hardConfigIndex
        return availableCountryGroups().firstOrNull { activeSlot in it.slots }?.countryCode ?: "ZZ"
    }

    /**
     * Two letters other than "ZZ" become regional indicator symbols: "fr" upper-cases to F and R,
     * which map to 0x1F1EB and 0x1F1F7; any other length gets the white flag.
     */
    private fun countryFlag(countryCode: String): String {
        val country = countryCode.uppercase(Locale.ROOT)
        if (country.length != 2 || country == "ZZ") return "🏳️"
        // Each letter maps to its regional indicator symbol; the pair renders as a flag.
        return country.map { character ->
            String(Character.toChars(character.code - 'A'.code + 0x1F1E6))
        }.joinToString(separator = "")
    }

    /**
     * No-op with fallback on. Otherwise keeps selectedCountry if the active protocol offers it,
     * else takes the first group, and moves the active protocol's index to a random slot of that
     * group; with no groups selectedCountry becomes null and the index stays as it was.
     */
    private fun applySelectedCountry() {
        if (isFallbackEnabled) return
        val group = availableCountryGroups().firstOrNull { it.countryCode == selectedCountry }
            ?: availableCountryGroups().firstOrNull()
        selectedCountry = group?.countryCode
        val slot = group?.slots?.randomOrNull()
        if (slot != null && activeProtocol == Protocol.T1) fastConfigIndex = slot
        if (slot != null && activeProtocol == Protocol.T2) hardConfigIndex = slot
        savePersistentData()
    }

    /**
     * Explicit picks leave Red Mode and switch fallback off, so the chosen country decides the
     * slot; a live switch triggers a reconnect.
     */
    private fun selectCountry(country: String) {
        isRedModeActive = false
        isFallbackEnabled = false
        selectedCountry = country
        applySelectedCountry()
        savePersistentData()
        updateModeUI()
        if (binding?.tunnelSwitch?.isChecked == true) reconnectCurrentSelection()
    }

    /**
     * Russian locale only; guests are sent to sign-in and accounts without a tariff get a notice.
     * Otherwise a non-cancelable choice opens: positive enters Red Mode with T2, negative with T1,
     * and after 3 s without a choice T1 is taken. choiceMade lets only one of the three paths act.
     */
    private fun showRedModeDialog() {
        if (!isRussianLocale()) return
        if (accessModeDialog?.isShowing == true) return
        if (isGuestMode) {
            // Resynced first so the inline switch that opened this does not stay checked while the
            // user is sent elsewhere.
            syncInlineRedModeSwitch()
            accessModeDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_alert_auth_required_title)
                .setMessage(R.string.red_alert_auth_required_message)
                .setPositiveButton(R.string.red_alert_auth_login) { _, _ ->
                    AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
                }
                .setNegativeButton(R.string.red_alert_auth_register) { _, _ ->
                    AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
                }
                .setNeutralButton(R.string.btn_cancel, null)
                .show()
            return
        }
        if (!hasActiveTariff) {
            syncInlineRedModeSwitch()
            accessModeDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_mode_premium_only_title)
                .setMessage(R.string.red_mode_premium_only_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.red_alert_choice_title)
            .setMessage(getString(R.string.red_mode_warning_msg) + "\n\n" + getString(R.string.red_alert_choice_message, 3))
            .setPositiveButton(R.string.red_alert_choice_total, null)
            .setNegativeButton(R.string.red_alert_choice_fast, null)
            .setCancelable(false)
            .create()
        accessModeDialog = dialog
        dialog.show()

        var choiceMade = false
        // Picks a mode automatically if the user does not choose in time.
        val timerJob = lifecycleScope.launch {
            delay(3_000)
            if (choiceMade) return@launch
            choiceMade = true
            dialog.dismiss()
            activateRedMode(Protocol.T1)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (choiceMade) return@setOnClickListener
            choiceMade = true
            timerJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T2)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            if (choiceMade) return@setOnClickListener
            choiceMade = true
            timerJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T1)
        }
    }





    private suspend fun getRussiaTunnelNames(): List<String> {
        return try {
            val tunnels = Application.tunnelManager.getTunnels()
            tunnels.map { it.tunnelName }.filter { it.startsWith("russia_") }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun updateBottomStatus() {
    }
    /**
     * Enters Red Mode in a replaceable transition job: picks a random russia_ tunnel from the
     * assets, defaulting to "russia_moscow", pins the protocol, records the intent and shows UP at
     * once, then waits for a full teardown before connecting with VPN consent if needed.
     */
    internal fun activateRedMode(protocol: Protocol) {
        redModeTransitionJob?.cancel()

        redModeTransitionJob = lifecycleScope.launch {
            try {
                val russiaTunnelNames = requireContext().assets.list("russia")
                    ?.filter { it.endsWith(".conf") }
                    ?.map { "russia_" + it.removeSuffix(".conf") }
                    .orEmpty()
                val selectedTunnelName = russiaTunnelNames.randomOrNull() ?: "russia_moscow"

                isRedModeActive = true
                selectedRussiaTunnelName = selectedTunnelName
                activeProtocol = protocol
                userWantsConnect = true
                savePersistentData()
                updateModeUI()
                binding?.tunnelSwitch?.setCheckedInternal(true)
                updateBreakerState(Tunnel.State.UP)

                // The previous connection may use another backend, so everything is stopped before
                // the Red Mode connect; a disconnect during this wait ends the job.
                disconnectAll().join()
                if (!userWantsConnect) {
                    return@launch
                }

                val intent = VpnService.prepare(requireContext())
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                    return@launch
                }

                connectRequestedProtocol()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to activate Red Mode", e)
                isRedModeActive = false
                savePersistentData()
                syncInlineRedModeSwitch()
            }
        }
    }

    /**
     * Leaves Red Mode. In FAST the protocol is re-chosen by locale with a random slot. A wanted
     * live connection is rebuilt after a full teardown inside redModeTransitionJob; otherwise the
     * intent is cleared, DOWN shown, and a teardown started only if a connection had been wanted.
     */
    private fun deactivateRedMode() {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        if (!isRedModeActive) {
            syncInlineRedModeSwitch()
            return
        }

        // Evaluated before the Red Mode flag and selection change.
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
