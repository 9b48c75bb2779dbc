/*
 * Shows a settings dialog with three switches, a manual key-update button and a key-status text.
 * Each switch saves its state and then schedules or cancels the matching background worker. The
 * auto-keys switch saves through RemoteKeyUpdateManager, and the other two save to a private
 * SharedPreferences file. The manual update runs in lifecycleScope, flags itself as active while
 * it runs, and redraws the status from a fresh RemoteKeyUpdateStatus. Changes that affect the
 * dashboard or installed keys are passed on to the parent only when it is a TunnelListFragment.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.RemoteKeyUpdateStatus
import org.amnezia.awg.worker.SignalSyncWorker

class XTeleportSettingsDialogFragment : DialogFragment() {
    /**
     * These three views are bound in onCreateDialog, and every other method relies on them, so
     * none may run before that binding.
     */
    private lateinit var content: View
    private lateinit var keyStatus: TextView
    private lateinit var updateButton: MaterialButton

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // A null parent is passed because the dialog builder supplies the container through
        // setView.
        content = layoutInflater.inflate(R.layout.xteleport_settings_dialog, null)
        keyStatus = content.findViewById(R.id.tv_key_status)
        updateButton = content.findViewById(R.id.btn_update_keys)
        // The ARGB literal is larger than Int.MAX_VALUE, so Kotlin types it as Long, and toInt()
        // keeps the same 32 bits for setTextColor.
        updateButton.setTextColor(0xFFF4F7F8.toInt())
        // The switches, actions and initial status need the views bound above, so these calls must
        // come after the findViewById lines.
        setupSwitches(context)
        setupActions()
        renderStoredStatus()
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.app_settings_title)
            .setView(content)
            .setPositiveButton(R.string.btn_close, null)
            .create()
    }

    private fun setupSwitches(context: Context) {
        content.findViewById<SwitchMaterial>(R.id.switch_auto_keys).apply {
            // The saved state is applied before the listener is attached, so opening the dialog
            // does not reschedule or cancel any work.
            isChecked = RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)
            setOnCheckedChangeListener { _, enabled ->
                RemoteKeyUpdateManager.setAutomaticUpdateEnabled(context, enabled)
                // Enabling schedules the authenticated sync and disabling cancels the automatic
                // work, so the saved flag and the worker state change together.
                if (enabled) RemoteConfigWorker.scheduleAuthenticatedSync(context) else RemoteConfigWorker.cancelAutomatic(context)
            }
        }
        // Both remaining switches read from this private file and default to true when no value
        // has been saved.
        val sharedPreferences: SharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
        content.findViewById<SwitchMaterial>(R.id.switch_threat_alerts).apply {
            isChecked = sharedPreferences.getBoolean(THREAT_ALERTS_ENABLED, true)
            setOnCheckedChangeListener { _, enabled ->
                sharedPreferences.edit().putBoolean(THREAT_ALERTS_ENABLED, enabled).apply()
                if (enabled) {
                    // Enabling queues both a periodic job and an immediate run.
                    SignalSyncWorker.enqueuePeriodic(context)
                    SignalSyncWorker.enqueueImmediate(context)
                } else {
                    SignalSyncWorker.cancelAutomatic(context)
                }
                // The parent is notified after the preference is written, so it reads the new
                // value.
                notifyDashboardChanged()
            }
        }
        content.findViewById<SwitchMaterial>(R.id.switch_risk_indicator).apply {
            isChecked = sharedPreferences.getBoolean(RISK_INDICATOR_ENABLED, true)
            setOnCheckedChangeListener { _, enabled ->
                sharedPreferences.edit().putBoolean(RISK_INDICATOR_ENABLED, enabled).apply()
                notifyDashboardChanged()
            }
        }
    }

    private fun setupActions() {
        updateButton.setOnClickListener { manuallyUpdateKeys() }
        content.findViewById<View>(R.id.key_status_toggle).setOnClickListener { statusToggle ->
            val visible = keyStatus.isVisible
            keyStatus.isVisible = !visible
            // The description is set to the same title string whether the status is being shown or
            // hidden.
            statusToggle.contentDescription = getString(R.string.settings_key_status_title)
        }
        content.findViewById<View>(R.id.btn_information_security).setOnClickListener {
            openWebsite("https://security.example")
        }
        content.findViewById<TextView>(R.id.btn_about_product).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { openWebsite("https://product.example") }
        }
    }

    private fun manuallyUpdateKeys() {
        // The application context outlives the dialog, and the coroutine keeps using it after the
        // launch.
        val context = requireContext().applicationContext
        // The button stays disabled until the finally block, which blocks overlapping manual runs.
        updateButton.isEnabled = false
        updateButton.text = getString(R.string.settings_keys_checking)
        keyStatus.setText(R.string.settings_keys_checking_detail)
        RemoteKeyUpdateManager.setManualUpdateActive(context, true)
        lifecycleScope.launch {
            try {
                // Only a true result, meaning new keys were installed, tells the parent to react.
                if (RemoteKeyUpdateManager.updateNow(context)) {
                    notifyKeysInstalled()
                }
                // The status is read again after the update, so the text reflects the outcome of
                // this run.
                keyStatus.text = formatStatus(RemoteKeyUpdateManager.status(context))
            } catch (error: Exception) {
                keyStatus.text = getString(R.string.notify_remote_update_failed)
            } finally {
                RemoteKeyUpdateManager.setManualUpdateActive(context, false)
                updateButton.text = getString(R.string.settings_keys_update_now)
                updateButton.isEnabled = true
            }
        }
    }

    private fun renderStoredStatus() {
        keyStatus.text = formatStatus(RemoteKeyUpdateManager.status(requireContext()))
    }

    /**
     * Joins the status lines with newlines; for example, pendingCount 0, lastUpdateAt 0 and
     * lastCheckAt 0 give just the "not installed" and "never checked" lines.
     */
    private fun formatStatus(status: RemoteKeyUpdateStatus): String {
        val lines = mutableListOf<String>()
        if (status.pendingCount > 0) {
            lines += getString(R.string.settings_keys_pending, status.pendingCount)
        }
        // The timestamp is epoch milliseconds, as Date(long) expects, and zero or less means no
        // install has happened.
        if (status.lastUpdateAt > 0L) {
            val installedAt = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(status.lastUpdateAt))
            lines += getString(
                R.string.settings_keys_installed_status,
                installedAt,
                status.installedT1Count,
                status.installedT2Count
            )
            formatCountryCounts(status.installedT1CountryCounts)?.let {
                lines += getString(R.string.settings_keys_countries_awg, it)
            }
            formatCountryCounts(status.installedT2CountryCounts)?.let {
                lines += getString(R.string.settings_keys_countries_xray, it)
            }
        } else {
            lines += getString(R.string.settings_keys_not_installed)
        }
        if (status.lastCheckAt > 0L) {
            val checkedAt = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(status.lastCheckAt))
            // Known state codes map to localized strings, an unknown code is shown raw, and a null
            // code becomes an empty string.
            val state = when (status.lastCheckState) {
                "AVAILABLE" -> getString(R.string.settings_keys_state_available)
                "CURRENT" -> getString(R.string.settings_keys_state_current)
                "UNAVAILABLE" -> getString(R.string.settings_keys_state_unavailable)
                "FAILED" -> getString(R.string.settings_keys_state_failed)
                else -> status.lastCheckState ?: ""
            }
            lines += getString(R.string.settings_keys_last_check, checkedAt, state)
            // The detail line is added only when it is present and not blank.
            status.lastCheckDetail?.takeIf { it.isNotBlank() }?.let { lines += it }
        } else {
            lines += getString(R.string.settings_keys_never_checked)
        }
        return lines.joinToString("\n")
    }

    private fun localizedCountryName(code: String): String {
        // "ZZ" is handled before Locale because it gets the app's own "unknown country" string.
        if (code == "ZZ") return getString(R.string.country_unknown)
        // The name uses the first configured locale and falls back to the raw code when the
        // platform has no display name.
        return Locale("", code).getDisplayCountry(resources.configuration.locales[0])
            .ifBlank { code }
    }

    private fun formatCountryCounts(counts: Map<String, Int>): String? {
        // Returning null lets the caller leave out the whole country line.
        if (counts.isEmpty()) return null
        // Entries are sorted by localized name, so {"DE"=3, "AT"=1} in English gives "Austria: 1 •
        // Germany: 3".
        return counts.entries.sortedWith { a, b ->
            compareValues(localizedCountryName(a.key), localizedCountryName(b.key))
        }.joinToString(" • ") { (code, count) -> "${localizedCountryName(code)}: $count" }
    }

    /**
     * The safe cast makes this a no-op when the dialog is not hosted by a TunnelListFragment.
     */
    private fun notifyDashboardChanged() {
        (parentFragment as? TunnelListFragment)?.applySettingsPreferences()
    }

    private fun notifyKeysInstalled() {
        (parentFragment as? TunnelListFragment)?.onRemoteKeysInstalled()
    }

    private fun openWebsite(url: String) {
        // runCatching swallows failures such as no app being able to handle the URL, so the dialog
        // stays open.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    companion object {
        /**
         * These constants are public, so other code can read the same preference file and keys.
         */
        const val APP_PREFS = "xteleport_prefs"
        const val THREAT_ALERTS_ENABLED = "threat_alerts_enabled"
        const val RISK_INDICATOR_ENABLED = "risk_indicator_enabled"
    }
}
