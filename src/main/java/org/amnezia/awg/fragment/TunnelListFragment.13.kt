package org.amnezia.awg.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NotificationHelper

class TunnelListFragment : Fragment() {

    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }

    companion object {
        private const val TAG = "TunnelList"
        private const val AUTH_TIME_EXTENSION_PREF_KEY = "auth_time_extension_seconds"
        private const val AUTH_TIME_EXTENSION_DAY_PREF_KEY = "auth_time_extension_day"
        private const val USER_WANTS_CONNECT_PREF_KEY = "user_wants_connect"
        private const val MAIN_LOOP_INTERVAL_MS = 1_000L
    }

    internal var binding: TunnelListFragmentBinding? = null

    private var currentMode: Mode = Mode.FAST
    private var activeProtocol: Protocol = Protocol.T1

    private var isRedModeActive = false
    private var redModeTransitionJob: Job? = null

    private var userWantsConnect = false
    private var isConnectingInProcess = false
    private var isDisconnecting = false
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    private var usedSeconds = 0
    private var hasActiveTariff = false
    private var isGuestMode = true

    private var timerActive = false
    private var fallbackJob: Job? = null

    private var isFallbackEnabled = true

    private var lastServiceCheckTime = 0L
    private var lastSignalRefreshTime = 0L

    private fun startMainLoop() {
        lifecycleScope.launch {
            while (timerActive) {
                // A detached fragment skips this tick's work, but the loop keeps running and
                // checks again after the delay.
                context?.let { ctx ->
                        val prefs = ctx.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)

                        // 1. УМНЫЙ СИНХРОНИЗАТОР
                        val dbWantsConnect = prefs.getBoolean(USER_WANTS_CONNECT_PREF_KEY, false)
                        // The stored preference wins over the in-memory flag on every tick, so a
                        // change written elsewhere takes effect within one loop interval.
                        if (dbWantsConnect != userWantsConnect) userWantsConnect = dbWantsConnect

                        usedSeconds = prefs.getInt("used_seconds", 0)
                        updateDailyLimitStatus()

                        // Verify runtime state instead of trusting intent only.
                        val amneziaIsUp = Application.getTunnelManager().getTunnels().any {
                            // TOGGLE counts as up, so a tunnel that is mid-transition is not
                            // treated as missing and restarted.
                            it.state == Tunnel.State.UP || it.state == Tunnel.State.TOGGLE
                        }
                        val clashIsRunning = isServiceRunning(ClashService::class.java)
                        val vpnIsRunning = isServiceRunning(GoBackend.VpnService::class.java)
                        val reallyUp = amneziaIsUp || clashIsRunning || vpnIsRunning

                        if (userWantsConnect && reallyUp) {
                            syncVisibleConnectionState(showConnected = true)
                            retryRemoteKeySyncIfNeeded(ctx)
                        }

                        // The isDisconnecting guard stops a new disconnect from being issued every
                        // second while one is still in progress.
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
                                // The switch still shows connected, but nothing is running and no
                                // connection is wanted. Reset the switch and persist the state so
                                // the next tick does not see it again.
                                userWantsConnect = false
                                savePersistentData()
                                syncVisibleConnectionState(showConnected = false)
                            }
                        }

                        // Traffic counters are read only for T1.
                        if (userWantsConnect && binding?.tunnelSwitch?.isChecked == true && activeProtocol == Protocol.T1) {
                            binding?.tunnel?.statistics?.let { stats -> updateAmneziaStats(stats.totalRx(), stats.totalTx()) }
                        }
                        // This fires every 15 s. runServiceCheckers also refuses to run again
                        // within 8 s of its last run.
                        if (!isRedModeActive && System.currentTimeMillis() - lastServiceCheckTime >= 15_000L) {
                            runServiceCheckers()
                        }

                        // Threat alerts are refreshed at most every 5 minutes.
                        if (areThreatAlertsEnabled() &&
                            System.currentTimeMillis() - lastSignalRefreshTime >= 5L * 60L * 1000L
                        ) {
                            refreshSignalsNow()
                        }

                }
                delay(MAIN_LOOP_INTERVAL_MS)
            }
        }
    }

    private fun rotateConnection() {
        if (isRedModeActive) {
            Log.i(TAG, "Ignoring automatic rotation while Red Alert transport is pinned")
            return
        }
        // With fallback off, the same selection is reconnected and neither config index advances.
        if (!isFallbackEnabled) {
            applySelectedCountry()
            reconnectCurrentSelection()
            return
        }

        // Once T2 is active, rotation stays on T2 even in FAST mode.
        if (currentMode == Mode.HARD || activeProtocol == Protocol.T2) {
            activeProtocol = Protocol.T2
            // hardConfigCount() must be non-zero, because a zero divisor makes % throw
            // ArithmeticException. With 3 configs, the index goes 0, 1, 2, 0.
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

    private fun startFallbackMonitoring() {
        // Cancel the previous job so that only one monitor is running at a time.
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
                disconnectAll()
                updateDailyLimitStatus()
            }
        }
    }

    private fun checkInternetConnectivity(): Boolean {
        val checkDomains = listOf("cnn.com", "bbc.co.uk", "telegram.org")
        var successfulResolutions = 0
        for (domain in checkDomains) {
            try {
                val address = java.net.InetAddress.getByName(domain)
                if (address != null) {
                    val socket = java.net.Socket()
                    socket.connect(InetSocketAddress(address, 80), 2_500)
                    socket.close()
                    successfulResolutions++
                }
            } catch (_: Exception) {
            }
        }
        return successfulResolutions >= 2
    }

    private fun runServiceCheckers() {
        val now = System.currentTimeMillis()
        // Never run twice within 8s.
        if (now - lastServiceCheckTime < 8_000L) return
        lastServiceCheckTime = now

        // Reset every indicator to the pending state first, so results from an earlier check are
        // not shown as current.
        updateServiceCheckerUI("x", null)
        updateServiceCheckerUI("youtube", null)
        updateServiceCheckerUI("instagram", null)
        updateServiceCheckerUI("telegram", null)

        // Domains are probed one after another, each with up to 2 s to connect plus DNS time. Each
        // result reaches the UI as soon as it is known.
        lifecycleScope.launch(Dispatchers.IO) {
            val services = mapOf("x" to "x.com", "youtube" to "youtube.com", "instagram" to "instagram.com", "telegram" to "telegram.org")
            for ((key, domain) in services) {
                val isOnline = checkServiceAvailability(domain)
                withContext(Dispatchers.Main) { updateServiceCheckerUI(key, isOnline) }
            }
        }
    }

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

    internal fun updateServiceCheckerUI(serviceKey: String, available: Boolean?) {
        val (dot, text) = when (serviceKey) {
            "telegram" -> Pair(binding?.statusDotTelegram, binding?.statusTextTelegram)
            "x" -> Pair(binding?.statusDotX, binding?.statusTextX)
            "youtube" -> Pair(binding?.statusDotYoutube, binding?.statusTextYoutube)
            "instagram" -> Pair(binding?.statusDotInstagram, binding?.statusTextInstagram)
            else -> return
        }
        // The views are null once the binding is gone, so late results from the IO coroutine are
        // dropped.
        if (dot == null || text == null) return
        // null means the check has not finished yet.
        val color = when (available) {
            true -> 0xFF00D778.toInt()
            false -> 0xFFFF4D55.toInt()
            null -> 0xFF687980.toInt()
        }
        dot.backgroundTintList = ColorStateList.valueOf(color)
        text.setTextColor(color)
    }

    internal fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        @Suppress("DEPRECATION")
        try {
            // Services are matched by class name only. Any exception is treated as "not running".
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.className == serviceClass.name) {
                    return true
                }
            }
        } catch (_: Exception) {
        }
        return false
    }
}
