package org.amnezia.awg.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NotificationHelper

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null

    private var hasActiveTariff: Boolean = false
    private var usedSeconds: Int = 0
    private var fastConfigIndex: Int = 0
    private var hardConfigIndex: Int = 0
    private var userWantsConnect: Boolean = false
    private var lastKnownState: Tunnel.State? = null
    private var isGuestMode: Boolean = true
    private var isRedModeActive: Boolean = false
    private var currentMode: Mode = Mode.FAST
    private var isFallbackEnabled: Boolean = true
    enum class Mode { FAST, HARD }

    enum class Protocol { T1, T2 }

    private fun updateBreakerState(state: Tunnel.State) {
        lastKnownState = state
        val isUp = state == Tunnel.State.UP
        syncInlineRedModeSwitch()
        // 1. ОБНОВЛЯЕМ СТАРЫЙ КРУГ (если он вообще остался в XML)
        binding?.breakerImageOn?.alpha = if (isUp) 1.0f else 0.0f
        binding?.breakerImageOff?.alpha = if (isUp) 0.0f else 1.0f

        // 1.1 ОБНОВЛЯЕМ КРУГЛЫЙ ПЕРЕКЛЮЧАТЕЛЬ, ЕСЛИ ОН ВИДЕН
        val roundCard = binding?.roundSwitchCard
        if (roundCard != null && roundCard.visibility == View.VISIBLE) {
            // toInt() is needed because this literal exceeds Int range, while 0x4408D9F5 already
            // fits in an Int.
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
            // Converts dp to px. For example, 1.5 dp at density 2 gives 3 px. coerceAtLeast(1)
            // keeps a visible stroke when truncation would give 0 px.
            card?.strokeWidth = ((if (isUp) 2.0f else 1.5f) * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        }

        val iconTint = if (isUp) 0xFF00D778.toInt() else 0xFF9BA9AF.toInt()
        binding?.ivProtectionStatus?.imageTintList = ColorStateList.valueOf(iconTint)
        binding?.ivProtectionStatusStats?.imageTintList = ColorStateList.valueOf(iconTint)

        binding?.ivProtectionStatus?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE
        binding?.ivProtectionStatusStats?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE

        // 3. ОБНОВЛЯЕМ ТЕКСТЫ
        val city = getCurrentCountryName()
        binding?.tvSelectedCountry?.text = city
        updateServerSelectionUI()
        binding?.tvCurrentMode?.text = if (isUp) "${getString(org.amnezia.awg.R.string.status_protected)} • $city" else "${getString(org.amnezia.awg.R.string.status_disconnected)} • $city"
        binding?.tvCurrentMode?.setTextColor(if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt())
        // Listeners are set or cleared on every update, so switching into guest mode removes the
        // picker from all four views.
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
            // Posting defers the pulse until after the current UI pass has applied the state
            // changes above.
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    private fun getCurrentCountryName(): String = when {
        isRedModeActive -> localizedCountryName("RU")
        else -> localizedCountryName(currentCountryKey() ?: "ZZ")
    }

    private fun updateServerSelectionUI() {
        val country = getCurrentCountryName()
        val flag = currentCountryFlag()
        binding?.btnChangeServerLink?.text = "$flag $country"
        binding?.tvServerFlag?.text = flag
        binding?.tvServerDropdownCountry?.text = country
        binding?.serverDropdownTrigger?.contentDescription = country
    }

    private fun currentCountryFlag(): String = when {
        isRedModeActive -> "🇷🇺"
        else -> countryFlag(currentCountryKey() ?: "")
    }

    private fun updateDailyLimitStatus() {
        val baseLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        // A base of -1 hides the remaining-time label and skips the preference lookup entirely.
        if (baseLimit == -1) {
            binding?.tvDailyLimitRemaining?.visibility = View.GONE
            return
        }

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val today = DailyTimeLimit.dayKey()
        // The extension counts only when its stored day matches today's key. A stale day
        // contributes 0 and needs no cleanup.
        val extraSeconds = if (prefs.getString("auth_time_extension_day", null) == today) {
            prefs.getInt("auth_time_extension_seconds", 0)
        } else {
            0
        }
        val totalSeconds = baseLimit + extraSeconds
        // Clamped so the label never goes negative once usedSeconds passes the total. For example,
        // base 1800 + extension 600 with 2000 used leaves 400 s, which shows a 40-minute total and
        // 6 min 40 s remaining.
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

    internal fun prepareRedAlertForAuthentication() {
        // Does nothing unless the fragment is attached and the locale check passes. An
        // already-enabled tunnel is left untouched.
        if (!isAdded || !isRussianLocale()) return
        if (binding?.tunnelSwitch?.isChecked == true) return
        if (!userWantsConnect && !isRedModeActive) {
            activateRedMode(Protocol.T2)
        }
    }

    internal fun offerAuthTimeExtension() {
        if (!isAdded) return
        val baseLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        // The offer compares against the base limit only, so it appears once usage reaches the
        // base, even if an extension was already granted.
        if (baseLimit == -1 || usedSeconds < baseLimit) return

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val today = DailyTimeLimit.dayKey()
        // At most one extension per day key. A grant stored for today suppresses the dialog.
        if (prefs.getString("auth_time_extension_day", null) == today) return

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(org.amnezia.awg.R.string.auth_time_extension_title)
            .setMessage(org.amnezia.awg.R.string.auth_time_extension_message)
            .setPositiveButton(org.amnezia.awg.R.string.auth_time_extension_accept) { _, _ ->
                prefs.edit()
                    .putString("auth_time_extension_day", today)
                    .putInt("auth_time_extension_seconds", 600)
                    .apply()
                // Refreshes the label right away, because apply() updates the in-memory
                // preferences before writing to disk.
                updateDailyLimitStatus()
            }
            .setNegativeButton(org.amnezia.awg.R.string.no, null)
            .show()
    }
    private fun updateClashStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    private fun updateAmneziaStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    private fun formatVolume(bytes: Float): String {
        return when {
            // Uses 1024-based units. For example, 1572864 bytes shows as "1.5 MB". Locale.US keeps
            // a dot as the decimal separator.
            bytes >= 1073741824 -> String.format(Locale.US, "%.1f GB", bytes / 1073741824)
            bytes >= 1048576 -> "${String.format(Locale.US, "%.1f MB", bytes / 1048576)}"
            bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024)
            else -> "${bytes.toInt()} B"
        }
    }

    private fun changeServer() {
        // Cleared first so the mode UI and the saved data use currentCountryKey instead of the
        // fixed red-mode country.
        isRedModeActive = false
        if (!isFallbackEnabled) {
            applySelectedCountry()
        } else if (currentMode == Mode.HARD) {
            // Wraps to 0 after the last config. A count of 0 would throw ArithmeticException.
            hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
        } else {
            fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
        }
        savePersistentData()
        updateModeUI()
        // Reconnects only while the switch is on. Otherwise the new selection is just saved.
        if (binding?.tunnelSwitch?.isChecked == true) reconnectCurrentSelection()
    }

}
