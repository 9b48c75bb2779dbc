package org.amnezia.awg.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.RemoteKeyPromptPolicy
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalSyncWorker

class TunnelListFragment : Fragment() {
    private var backgroundDrawable: AnimatedGradientDrawable? = null
    private var binding: TunnelListFragmentBinding? = null
    private lateinit var clashReceiver: BroadcastReceiver
    private lateinit var signalsPreferenceListener: SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var remoteConfigPreferenceListener: SharedPreferences.OnSharedPreferenceChangeListener
    private var userCountry: String? = null
    private var geoIpChecked = false

    private var userWantsConnect = false
    private var isRedModeActive = false
    private var fastConfigIndex = 0
    
    private var timerActive = false
    private var isKeyUpdateDialogShown = false
    private var isKeyUpdateApplying = false
    private var lastPromptedRemoteKeySignature: String? = null

    companion object {
        private const val TAG = "TunnelList"
    }

    private fun maybeShowRemoteKeyUpdateDialog() {
        // The dialog is also reachable from preference listeners, which can fire after the
        // fragment is detached, when requireContext would throw.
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

        // Record the signature before showing so later resumes or preference changes do not prompt
        // again for the same pending update.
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
                lifecycleScope.launch {
                    val applied = RemoteKeyUpdateManager.applyPendingUpdate(context)
                    progressDialog.dismiss()
                    // Cleared on both success and failure so a later update can be applied again.
                    isKeyUpdateApplying = false
                    if (applied) {
                        reconnectAfterRemoteKeyUpdate()
                        MaterialAlertDialogBuilder(context)
                            .setMessage(org.amnezia.awg.R.string.remote_key_update_done)
                            .setPositiveButton("OK", null)
                            .show()
                    } else {
                        MaterialAlertDialogBuilder(context)
                            .setMessage(org.amnezia.awg.R.string.remote_key_update_failed)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            }
            .setNegativeButton(org.amnezia.awg.R.string.remote_key_update_decline) { _, _ ->
                RemoteKeyUpdateManager.declinePendingUpdate(context)
            }
            .setCancelable(false)
            .create()
        // Reset only on dismiss, so while this dialog is open shouldShow receives true and no
        // second copy opens.
        dialog.setOnDismissListener { isKeyUpdateDialogShown = false }
        dialog.show()
    }

    fun applySettingsPreferences() {
        // Callable from outside the fragment, so it does nothing when the fragment is detached.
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

    private fun areThreatAlertsEnabled(): Boolean {
        // A missing key defaults to enabled.
        return requireContext()
            .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("threat_alerts_enabled", true)
    }

    private fun isRiskIndicatorEnabled(): Boolean {
        return requireContext()
            .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("risk_indicator_enabled", true)
    }

    private fun reconnectAfterRemoteKeyUpdate() {
        // Returns when the view has been destroyed; a reconnect happens only when the switch is
        // already on.
        val switch = binding?.tunnelSwitch ?: return
        if (!switch.isChecked) return
        reconnectCurrentSelection()
    }

    override fun onResume() {
        super.onResume()
        requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(signalsPreferenceListener)
        requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        maybeShowRemoteKeyUpdateDialog()
        SignalSyncWorker.enqueueImmediate(requireContext())
        showNextSignal()
        timerActive = true
        backgroundDrawable?.start()
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered to this
        // receiver.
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
                    // When the refresh fails, expiry notifications still run from the locally
                    // cached expiry value.
                    val premiumExpiresAt = requireContext()
                        .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                        .getString("premium_expires_at", null)
                    NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), premiumExpiresAt)
                }
            }

            // geoIpChecked becomes true only after a successful detection, so a failure is retried
            // on the next resume.
            if (!geoIpChecked) detectCountry()

            val tunnels = Application.getTunnelManager().getTunnels()
            val activeTunnel = tunnels.firstOrNull { it.state == Tunnel.State.UP }

            if (activeTunnel != null) {
                binding?.setTunnel(activeTunnel)
            } else {
                // fastConfigIndex 0 selects "client1" and 2 selects "client3"; if that name is
                // missing, "client1" is used, and the result can still be null.
                val keyClient = "client${fastConfigIndex + 1}"
                val fallback = tunnels.get(keyClient) ?: tunnels.get("client1")
                binding?.setTunnel(fallback)
            }

            val isClashActive = isServiceRunning(ClashService::class.java)
            // The link counts as up if any tunnel reports UP or the VPN service is running, even
            // when no tunnel object is UP.
            val physRunning = activeTunnel != null || isServiceRunning(GoBackend.VpnService::class.java)
            // Either the Clash service or the physical link is enough for the switch to show
            // connected.
            val isReallyActive = isClashActive || physRunning

            binding?.tunnelSwitch?.setCheckedInternal(isReallyActive)
            updateBreakerState(if (isReallyActive) Tunnel.State.UP else Tunnel.State.DOWN)
            updateBottomStatus()
            
            // Bring the actual connection in line with what the user last asked for
            if (isRedModeActive && !isRussianLocale()) {
                deactivateRedMode()
            } else {
                // Both checks compare the actual state with userWantsConnect, so at most one of
                // them runs.
                if (isReallyActive && !userWantsConnect) disconnectAll()
                if (!isReallyActive && userWantsConnect) setTunnelState(null, true)
            }
            
            delay(500)
            refreshSignalsNow()
        }
        // Runs right after launching the coroutine above, before its suspended work finishes.
        startMainLoop()
    }

    private fun detectCountry() {
        lifecycleScope.launch {
            try {
                userCountry = CountryDetector.detectCountry(requireContext())
                geoIpChecked = true
                savePersistentData()
            } catch (e: Exception) { Log.e(TAG, "Country detection failed", e) }
        }
    }

}
