package org.amnezia.awg.fragment

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil
import org.amnezia.awg.R
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DailyTimeLimit

class TunnelListFragment : Fragment() {
    @JvmField var binding: TunnelListFragmentBinding? = null
    
    // Глобальный стейт интерфейса
    private var isGuestMode = true
    private var hasActiveTariff = false
    private var usedSeconds = 0
    private var userName = "guest"
    private var lastKnownState: Tunnel.State? = null

    /**
     * Treat the connection as live if the last reported state is UP or either VPN service is still
     * running, so a running service counts even before a state arrives.
     */
    private fun isConnectionActuallyActive(): Boolean {
        val state = lastKnownState
        if (state == Tunnel.State.UP) return true
        if (isServiceRunning(ClashService::class.java)) return true
        if (isServiceRunning(GoBackend.VpnService::class.java)) return true
        return false
    }

    /**
     * Both checks read the switch and lastKnownState before anything below changes them.
     */
    private fun syncVisibleConnectionState(showConnected: Boolean) {
        val switchAlreadyMatches = binding?.tunnelSwitch?.isChecked == showConnected
        val breakerState = if (showConnected) Tunnel.State.UP else Tunnel.State.DOWN
        val shouldUpdateBreakerState = lastKnownState != breakerState

        if (!switchAlreadyMatches) {
            // Only touch the switch when it differs, so an already matching switch is never
            // re-set.
            binding?.tunnelSwitch?.setCheckedInternal(showConnected)
        }
        // The inline red-mode switch is synced on every call, even when nothing else changed.
        syncInlineRedModeSwitch()

        if (shouldUpdateBreakerState) {
            updateBreakerState(breakerState)
        }

        // Dashboard visibilities are rebuilt only when the switch or the breaker state actually
        // changed.
        if (switchAlreadyMatches && !shouldUpdateBreakerState) {
            return
        }

        syncDashboardVisibilities()
    }

    private fun applyResponsiveTypographyAndControls(isUltraCompact: Boolean, isCompact: Boolean) {
        val density = resources.displayMetrics.density
        // Text shrinks to 78% on ultra-compact screens and 90% on compact ones.
        val scaleFactor = when {
            isUltraCompact -> 0.78f
            isCompact -> 0.90f
            else -> 1.0f
        }

        scaleTextRecursively(binding?.root, scaleFactor)

        val switchHeightDp = if (isUltraCompact) 42 else 48
        // Converts dp to px and truncates; 48 dp at density 2.75 gives 132 px.
        val switchHeightPx = (switchHeightDp * density).toInt()
        binding?.modeSwitchCard?.updateLayoutParams { height = switchHeightPx }
        binding?.protocolSwitchCard?.updateLayoutParams { height = switchHeightPx }
        binding?.btnLangSelector?.updateLayoutParams { height = switchHeightPx }
        binding?.btnRedMode?.updateLayoutParams { height = switchHeightPx }
        binding?.btnSupport?.updateLayoutParams { height = switchHeightPx }

        val actionHeightPx = ((if (isUltraCompact) 48 else 56) * density).toInt()
        binding?.btnLeftAction?.updateLayoutParams { height = actionHeightPx }
        binding?.btnRightAction?.updateLayoutParams { height = actionHeightPx }

        // Padding is only changed for ultra-compact layouts; other sizes keep whatever padding the
        // view already has.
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

    private fun scaleTextRecursively(view: View?, factor: Float) {
        if (view == null) return
        if (view is TextView) {
            // Исходный размер в пикселях запоминается в теге, чтобы масштаб не накапливался
            val originalSize = view.getTag(R.id.tag_responsive_text_size) as? Float
                ?: view.textSize.also {
                    view.setTag(R.id.tag_responsive_text_size, it)
                }
            // textSize is in pixels, so the size is set back in px; a 16 px original at 0.78
            // becomes 12.48 px on every call.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize * factor)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                scaleTextRecursively(view.getChildAt(index), factor)
            }
        }
    }

    private fun updateUserInfoUI() {
        var nick = if (isGuestMode) getString(R.string.guest_mode) else userName.uppercase()
        binding?.tvNickname?.text = nick

        // -1 means no known expiry; it falls outside 1..3, so a premium user then sees the
        // active-premium message.
        var daysLeftInBilling = -1
        if (!isGuestMode && hasActiveTariff) {
            val expiresAt = requireContext()
                .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                .getString("premium_expires_at", null)
            if (!expiresAt.isNullOrEmpty()) {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val expiresTimestamp = try {
                    // Only the first 10 characters (the yyyy-MM-dd part) are parsed, as midnight
                    // in the device time zone; an unparsable date gives 0 and no countdown.
                    format.parse(expiresAt.take(10))?.time ?: 0L
                } catch (_: Exception) {
                    0L
                }
                if (expiresTimestamp > 0L) {
                    // Rounds up partial days: 0.5 days left gives 1 ("tomorrow") and 2.1 days
                    // gives 3. A past date gives 0 or less, which shows no warning.
                    daysLeftInBilling = ceil((expiresTimestamp - System.currentTimeMillis()).toDouble() / DateUtils.DAY_IN_MILLIS).toInt()
                }
            }
        }

        if (isGuestMode) {
            binding?.tvNotification?.text = getString(R.string.guest_mode_msg)
            binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
            binding?.btnRenew?.visibility = View.GONE
        } else {
            // The renew warning and button appear only in the last three days.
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

        // The limit is read when tapped, not when bound; -1 means no daily limit, so tapping never
        // offers an extension.
        binding?.tvDailyLimitRemaining?.setOnClickListener {
            val limitSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            if (limitSeconds != -1 && usedSeconds >= limitSeconds) {
                // Если лимит исчерпан — предлагаем продление времени
                offerAuthTimeExtension()
            }
        }

        // Guests get login and register actions; signed-in users get wallet and logout.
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
        // Refreshes the bottom status and the daily limit after the mode-dependent fields above
        // are set.
        updateBottomStatus()
        updateDailyLimitStatus()
    }

}
