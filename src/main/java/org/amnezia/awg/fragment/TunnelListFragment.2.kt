package org.amnezia.awg.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlin.ranges.random
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.widget.HorizontalSwipeLayout
import org.amnezia.awg.widget.ToggleSwitch
import org.amnezia.awg.worker.RemoteKeyUpdateManager

@Suppress("DEPRECATION")
class TunnelListFragment : Fragment() {
    /**
     * Every access uses ?., so listener setup does nothing while the binding is null.
     */
    var binding: TunnelListFragmentBinding? = null
    private var isRedModeActive = false

    private var currentMode = Mode.FAST

    private var usedSeconds: Int = 0
    private var hasActiveTariff = false
    private var isGuestMode = true

    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true
    private var isSyncingRedModeSwitch = false
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0
    private var userWantsConnect = false

    companion object;

    enum class Mode { FAST, HARD }

    enum class Protocol { T1, T2 }

    private fun setupListeners() {
        // This runs before the switch changes state, so setTunnelState decides the transition.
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
            val totalLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            // A limit of -1 means unlimited. That check must come first, because usedSeconds >= -1
            // is always true.
            val isUnlimited = totalLimit == -1
            val today = DailyTimeLimit.dayKey()
            // The extension is tied to the stored day key, so it can be offered at most once per
            // day key.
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
            requestAccessDestination(isChecked)
        }

        binding?.switchWorldModeInline?.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingRedModeSwitch) return@setOnCheckedChangeListener
            // The world switch is the inverse of the red-mode switch, so checking it requests the
            // non-red destination.
            requestAccessDestination(!isChecked)
        }

        binding?.serverDropdownTrigger?.setOnClickListener { showServerPickerDialog() }

        binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked ->
            handleFallbackChanged(isChecked)
        }

        // 🚨 Обработчик ручного выхода из Red Alert
        binding?.btnExitRedAlert?.setOnClickListener {
            // Unlike a normal disconnect, this also ends the Red Alert session.
            binding?.tunnelSwitch?.let { performDisconnect(it, endRedAlertSession = true) }
        }

        // 🔓 Секретное меню (Easter egg): 7 тапов по светофору открывают экран логов.
        var lastTapTime = 0L
        var tapCount = 0
        binding?.llCensorshipSemaphore?.setOnClickListener {
            val now = System.currentTimeMillis()
            // A tap more than 2000 ms after the previous one restarts the count at 1, so seven
            // taps with gaps of at most 2 s each open the log viewer. The counters are locals
            // captured by this listener, so each call to setupListeners starts them from zero.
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

    private fun setupModeSwipes() {
        binding?.mainContainer?.setOnSwipe { direction ->
            when (direction) {
                HorizontalSwipeLayout.SwipeDirection.LEFT -> selectDisplayMode(Mode.HARD)
                HorizontalSwipeLayout.SwipeDirection.RIGHT -> selectDisplayMode(Mode.FAST)
            }
        }
    }

    private fun selectDisplayMode(mode: Mode) {
        // Guests cannot enter HARD mode. The buttons are refreshed so the rejected selection is
        // not shown as active.
        if (mode == Mode.HARD && isGuestMode) {
            Toast.makeText(context, org.amnezia.awg.R.string.extended_mode_registered_only, Toast.LENGTH_LONG).show()
            updateModeButtons()
            return
        }
        // switchMode is left to refresh the UI, so updateModeButtons runs here only when the mode
        // is unchanged.
        if (currentMode != mode) {
            switchMode(mode)
            return
        }
        updateModeButtons()
    }

    private fun isRussianLocale(): Boolean =
        resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    private fun normalizeCountryCode(value: String?): String {
        val cleaned = value.orEmpty().trim()
        return when {
            // Any two-character value is taken as a code and upper-cased. Unknown names, empty
            // input and null all end up as "FR".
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

    private fun setupProtocolToggleGroup() {
        val protocolClickListener = View.OnClickListener { view ->
            if (isRedModeActive) return@OnClickListener

            // This is read before activeProtocol or the indexes change, so the reconnect decision
            // reflects the state before the switch.
            val wasConnected = ConnectionTransitionPolicy.shouldPreserveConnectionAfterSelectionChange(
                userWantsConnect,
                binding?.tunnelSwitch?.isChecked == true
            )
            val targetProtocol = when (view.id) {
                org.amnezia.awg.R.id.btn_fast_mode -> Protocol.T1
                org.amnezia.awg.R.id.btn_hard_mode -> Protocol.T2
                else -> activeProtocol
            }
            if (targetProtocol != activeProtocol) {
                // Switch protocol, pick a random index
                activeProtocol = targetProtocol
                if (targetProtocol == Protocol.T1) {
                    if (isFallbackEnabled) {
                        // An empty slot range makes random() throw, so at least one T1 slot is
                        // required here.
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
                        // This assumes at least one T1 slot, because a count of zero makes the
                        // modulo throw. Example: with 3 slots, index 2 wraps to 0.
                        fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
                    } else {
                        applySelectedCountry()
                    }
                } else {
                    if (isFallbackEnabled) {
                        // This wraps the same way as the T1 rotation and also needs a non-zero T2
                        // slot count.
                        hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
                    } else {
                        applySelectedCountry()
                    }
                }
            }

            // The selection is persisted first. A reconnect follows only if the connection was to
            // be preserved.
            savePersistentData()
            if (wasConnected) {
                reconnectCurrentSelection()
            }
            updateModeUI()
        }

        binding?.btnFastMode?.setOnClickListener(protocolClickListener)
        binding?.btnHardMode?.setOnClickListener(protocolClickListener)
    }

    private fun fastConfigCount(): Int =
        RemoteKeyUpdateManager.availableT1SlotCount(requireContext())

    private fun hardConfigCount(): Int =
        RemoteKeyUpdateManager.availableT2SlotCount(requireContext())
}
