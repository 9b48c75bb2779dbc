package org.amnezia.awg.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.LanguageRequest
import org.amnezia.awg.backend.api.SignalsResponse
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.AppLanguage
import org.amnezia.awg.util.SignalDisplayPolicy
import org.amnezia.awg.util.SignalStore

class TunnelListFragment : Fragment() {

    private var fallbackJob: Job? = null
    private var userWantsConnect = false
    private var lastKnownState: org.amnezia.awg.backend.Tunnel.State? = null
    private var binding: TunnelListFragmentBinding? = null

    private var timerActive = false
    private var backgroundDrawable: AnimatedGradientDrawable? = null
    private var isRedModeActive = false
    private var isSyncingRedModeSwitch = false
    private var shieldRimAnimator: ValueAnimator? = null

    enum class Mode { FAST, HARD }
    private var currentMode = Mode.FAST

    private var userToken: String? = null
    private var activeSignalDialog: AlertDialog? = null
    private var displayedSignalId: String? = null
    private var accessModeDialog: android.app.Dialog? = null
    private var lastSignalRefreshTime: Long = 0L

    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateModeUI()
        }
    }
    private val signalsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        updateModeUI()
        showNextSignal()
    }
    private val remoteConfigPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        updateModeUI()
    }

    private fun showAllActiveSignals() {
        // One alert dialog at a time. The picker holds the slot under PICKER_DISPLAY_ID so no
        // single alert opens over it.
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
            // lateinit lets the item callback dismiss the picker, which only exists once create()
            // returns.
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
            // Identity checks keep a late dismiss from clearing state that now belongs to a
            // different dialog.
            picker.setOnDismissListener {
                if (activeSignalDialog === picker) activeSignalDialog = null
                if (displayedSignalId == PICKER_DISPLAY_ID) displayedSignalId = null
            }
            // The picker only claims the display slot if show() succeeds, so a failed show never
            // blocks later alerts.
            runCatching { picker.show() }.onSuccess {
                displayedSignalId = PICKER_DISPLAY_ID
                activeSignalDialog = picker
            }.onFailure { error ->
                Log.w(TAG, "Failed to display in-app alert list", error)
            }
        }
    }

    /**
     * The local acknowledgement and UI update happen even without a token. The server is only told
     * when a token exists.
     */
    private fun acknowledgeSignal(id: String) {
        // The application context is captured because the coroutine may still use it after this
        // fragment detaches.
        val ctx = requireContext().applicationContext
        SignalStore.acknowledgeLocally(ctx, id)
        updateModeUI()
        val token = userToken ?: return
        lifecycleScope.launch {
            SignalAckWorker.enqueue(token, id, ctx)
        }
    }

    private suspend fun refreshSignalsNow() {
        if (!areThreatAlertsEnabled()) return
        val token = userToken ?: return
        // Stamped before the request, so failed attempts also count as a refresh.
        lastSignalRefreshTime = System.currentTimeMillis()
        runCatching {
            // If the language update throws, getSignals is skipped and the failure path runs.
            XTeleportClient.api.updateLanguage("Bearer $token", LanguageRequest(AppLanguage.current(requireContext())))
            XTeleportClient.api.getSignals("Bearer $token")
        }.onSuccess { response: SignalsResponse ->
            SignalStore.replace(requireContext(), response.alerts)
            updateModeUI()
            showNextSignal()
        }.onFailure { error ->
            Log.w(TAG, "Failed to refresh signals", error)
            // Both paths redraw from SignalStore, so previously stored signals still show when the
            // request fails.
            updateModeUI()
            showNextSignal()
        }
    }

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

    override fun onPause() {
        super.onPause()
        try {
            requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(signalsPreferenceListener)
            requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        } catch (e: Exception) {}
        timerActive = false
        fallbackJob?.cancel()
        backgroundDrawable?.stop()
        // unregisterReceiver throws if the receiver was never registered. That is ignored here.
        try {
            requireContext().unregisterReceiver(clashReceiver)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Dialogs are dismissed so they don't outlive the view. displayedSignalId is cleared so the
     * next view can show alerts again.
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
    private fun startShieldPulseAnimation() {
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
        // Any running animator is cancelled first, so two animators never write the same stroke.
        shieldRimAnimator?.cancel()

        // The rim only animates while the user wants a connection and the tunnel is UP or
        // ClashService is running.
        if (!userWantsConnect ||
            (lastKnownState != org.amnezia.awg.backend.Tunnel.State.UP &&
                !isServiceRunning(org.amnezia.awg.backend.ClashService::class.java))
        ) {
            return
        }

        // In HARD mode with speed stats visible, the stats copy of the icon is the one on screen.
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
        // The stroke is 2dp, but never below 2px. For example, density 0.75 gives 1.5, which
        // truncates to 1 and is raised to 2.
        card?.strokeWidth = (2f * resources.displayMetrics.density).toInt().coerceAtLeast(2)

        // The first and last colours match, so each 1800 ms loop restarts without a jump.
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

    private fun stopShieldRimAnimation() {
        shieldRimAnimator?.cancel()
        shieldRimAnimator = null
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
    }

    private fun requestAccessDestination(russia: Boolean) {
        // Synced first, so the inline switches are correct even when a non-Russian locale returns
        // early.
        syncInlineRedModeSwitch()
        if (!isRussianLocale()) return

        // If world mode is requested while disconnected, red mode is left and setTunnelState is
        // called with true.
        if (!russia && binding?.tunnelSwitch?.isChecked != true) {
            if (isRedModeActive) deactivateRedMode()
            setTunnelState(null, true)
            return
        }
        // If the destination is already selected, it only connects when the tunnel switch is off.
        if (russia == isRedModeActive) {
            if (binding?.tunnelSwitch?.isChecked == true) return
            setTunnelState(null, true)
            return
        }
        // Entering red mode goes through a dialog. Leaving it does not.
        if (russia) {
            showRedModeDialog()
        } else {
            deactivateRedMode()
        }
    }

    private fun syncInlineRedModeSwitch() {
        // The flag marks these checked changes as programmatic while they are applied. With the
        // tunnel off, both switches show unchecked.
        isSyncingRedModeSwitch = true
        val connected = binding?.tunnelSwitch?.isChecked == true
        binding?.switchRedModeInline?.isChecked = connected && isRedModeActive
        binding?.switchWorldModeInline?.isChecked = connected && !isRedModeActive
        isSyncingRedModeSwitch = false
    }

    companion object {
        private const val TAG = "TunnelListFragment"
        private const val PICKER_DISPLAY_ID = "__signal_picker__"
    }
}
