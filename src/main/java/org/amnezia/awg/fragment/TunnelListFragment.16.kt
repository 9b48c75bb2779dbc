package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.worker.RemoteKeyCountryGroup
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import java.util.Locale

class TunnelListFragment : Fragment() {
    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }

    internal var binding: TunnelListFragmentBinding? = null

    private var currentMode = Mode.FAST
    private var activeProtocol = Protocol.T1

    private var isFallbackEnabled = true
    private var selectedCountry: String? = "FR"

    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    private var isRedModeActive = false
    private var isGuestMode = true
    private var hasActiveTariff = false

    private var accessModeDialog: Dialog? = null

    private fun handleFallbackChanged(isChecked: Boolean) {
        // Repeated events with the same value skip the save and the reconnect.
        if (isFallbackEnabled == isChecked) return
        isFallbackEnabled = isChecked
        savePersistentData()

        // The manual server dropdown is shown only outside FAST mode while fallback is off. Any
        // open accordion is collapsed.
        binding?.serverDropdownTrigger?.isVisible = currentMode != Mode.FAST && !isChecked
        binding?.serverAccordionContent?.isVisible = false
        binding?.dropdownDivider?.isVisible = false

        // Only turning fallback on reconnects a running tunnel. Turning it off keeps the current
        // connection.
        if (isChecked && binding?.tunnelSwitch?.isChecked == true) {
            reconnectCurrentSelection()
        }
    }

    private fun availableCountryGroups(): List<RemoteKeyCountryGroup> =
        RemoteKeyUpdateManager.countryGroups(
            requireContext(),
            if (activeProtocol == Protocol.T1) NodeType.T1 else NodeType.T2
        )

    private fun availableCountries(): List<String> =
        availableCountryGroups().map { it.countryCode }

    private fun showServerPickerDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_server_picker, null)
        val list = view.findViewById<android.widget.LinearLayout>(R.id.server_picker_list)
        val scroll = view.findViewById<NestedScrollView>(R.id.server_picker_scroll)
        val dialog = MaterialAlertDialogBuilder(requireContext()).setView(view).create()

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
            // The height is 70dp per country plus 8dp, capped at 430dp and at 58% of the screen
            // height. For example, 5 countries at density 2 on a 1600px screen give
            // (5*70+8)*2=716px. That is below 860px and 928px, so 716px is used.
            val desiredHeight = ((availableCountries().size * 70 + 8) * density).toInt()
            val boundedHeight = min(desiredHeight, min((430 * density).toInt(), (maxHeight * 0.58f).toInt()))
            scroll.layoutParams = scroll.layoutParams.apply { height = boundedHeight }
            // This runs once the dialog is showing, so the window exists and can be stretched to
            // full width.
            dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setDimAmount(0.78f)
            // The content fades in and slides up 16dp over 260ms.
            view.alpha = 0f
            view.translationY = 16 * density
            view.animate().alpha(1f).translationY(0f).setDuration(260)
                .setInterpolator(DecelerateInterpolator()).start()
        }
        dialog.show()
    }

    private fun populateCountryRows(container: android.widget.LinearLayout, onSelected: (String) -> Unit) {
        // Rows are cleared first so that repopulating never duplicates them.
        container.removeAllViews()
        val groups = availableCountryGroups()
        val countries = groups.map { it.countryCode }
        // A stale or missing selection is replaced by the first available country, or null when
        // the list is empty, before any row is marked.
        if (selectedCountry !in countries) {
            selectedCountry = countries.firstOrNull()
            applySelectedCountry()
        }

        val context = requireContext()
        val density = resources.displayMetrics.density
        // With fallback on, the highlighted row follows the slot currently in use rather than the
        // last manual pick.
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
                        // The stroke is at least 1px, since density below 1 would truncate to 0.
                        setStroke(1.coerceAtLeast(density.toInt()), 0xFF00D778.toInt())
                    }
                })
            }
            row.addView(TextView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // The count is used both to pick the plural form and as the format argument.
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
     * Known codes use app strings. Other codes use the platform's country name in the current
     * locale, or the raw code when that name is blank.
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
     * This returns null in red mode, so no row matches. With fallback off, it returns the manual
     * pick. Otherwise it returns the country whose slots contain the active protocol's index, or
     * "ZZ" when none does.
     */
    private fun currentCountryKey(): String? {
        if (isRedModeActive) return null
        if (!isFallbackEnabled) return selectedCountry
        // fastConfigIndex holds the T1 slot and hardConfigIndex holds the T2 slot, matching how
        // applySelectedCountry writes them.
        val config = if (activeProtocol == Protocol.T1) fastConfigIndex else hardConfigIndex
        return availableCountryGroups().firstOrNull { config in it.slots }?.countryCode ?: "ZZ"
    }

    private fun countryFlag(countryCode: String): String {
        val country = countryCode.uppercase(Locale.ROOT)
        // Codes that aren't two letters, and "ZZ", get the white flag. "FR" gives U+1F1EB U+1F1F7.
        if (country.length != 2 || country == "ZZ") return "🏳️"
        // Each letter maps to its regional indicator symbol; the pair renders as a flag.
        return country.map { character ->
            String(Character.toChars(character.code - 'A'.code + 0x1F1E6))
        }.joinToString(separator = "")
    }

    private fun applySelectedCountry() {
        // In fallback mode the slot is chosen from the current index, so a manual country is not
        // applied.
        if (isFallbackEnabled) return
        val group = availableCountryGroups().firstOrNull { it.countryCode == selectedCountry }
            ?: availableCountryGroups().firstOrNull()
        selectedCountry = group?.countryCode
        // A random slot from the country's group is chosen. Only the active protocol's index
        // changes, and both stay unchanged when the group or its slots are empty.
        val slot = group?.slots?.randomOrNull()
        if (slot != null && activeProtocol == Protocol.T1) fastConfigIndex = slot
        if (slot != null && activeProtocol == Protocol.T2) hardConfigIndex = slot
        savePersistentData()
    }

    /**
     * An explicit pick turns off both red mode and fallback, so the chosen country takes effect.
     */
    private fun selectCountry(country: String) {
        isRedModeActive = false
        isFallbackEnabled = false
        selectedCountry = country
        applySelectedCountry()
        savePersistentData()
        updateModeUI()
        // The tunnel is reconnected only when it is already switched on.
        if (binding?.tunnelSwitch?.isChecked == true) reconnectCurrentSelection()
    }

    private fun showRedModeDialog() {
        // This is offered only in the Russian locale, and never while an access dialog is already
        // showing.
        if (!isRussianLocale()) return
        if (accessModeDialog?.isShowing == true) return
        // Guests get a login or register prompt instead of the mode choice. Neither button
        // activates red mode.
        if (isGuestMode) {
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

        // This is shared by the timer and both buttons so that red mode is activated exactly once,
        // whichever fires first. A late tap after the timeout does nothing, and so does a timer
        // that outlives a tap.
        var choiceMade = false
        // Picks a mode automatically if the user does not choose in time.
        val timerJob = lifecycleScope.launch {
            // The 3 passed to the dialog message above matches this 3-second wait. Change both
            // together.
            delay(3_000)
            if (choiceMade) return@launch
            choiceMade = true
            dialog.dismiss()
            // If no choice is made in time, T1 is activated, the same result as the negative
            // button.
            activateRedMode(Protocol.T1)
        }
        // The buttons were created with null listeners and are wired here, after show(), because
        // getButton returns null before the dialog is shown. A listener set this way also stops
        // the automatic dismiss, so each handler dismisses the dialog itself.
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

    companion object {
    }
}
