package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.Signal
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DeviceLocationCollector
import org.amnezia.awg.util.SignalDisplayPolicy
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.util.SupportReportCoordinator

class TunnelListFragment : Fragment() {

    private var binding: TunnelListFragmentBinding? = null
    private var displayedSignalId: String? = null
    private var activeSignalDialog: AlertDialog? = null
    private var pendingNothingWorksToken: String? = null

    private lateinit var reportLocationPermissionLauncher: ActivityResultLauncher<Array<String>>

    companion object

    private fun setLanguage(lang: String, region: String = "") {
        // The choice is stored before recreate() so that the rebuilt activity can pick it up.
        requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .edit().putString("app_language", lang).apply()
        activity?.recreate()
    }

    private fun updateLangButtonLabel() {
        // Only the primary locale's language is checked. Any language not listed shows the English
        // label.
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
                    // A translucent accent background marks the current language. Other rows get
                    // the theme's ripple.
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
                // Picking the language already in use only closes the sheet, which avoids a
                // needless recreate.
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

    private fun handleNothingWorksClicked() {
        // A null token is treated like an empty one: the user is asked to log in and nothing is
        // sent.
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

    private fun sendNothingWorksReport(token: String) {
        val context = requireContext()
        // Without location permission the token is kept in pendingNothingWorksToken, and no report
        // is sent from this call.
        if (!DeviceLocationCollector.hasPermission(context)) {
            pendingNothingWorksToken = token
            reportLocationPermissionLauncher.launch(DeviceLocationCollector.requiredPermissions)
            return
        }

        submitNothingWorksReport(token)
    }

    private fun submitNothingWorksReport(token: String) {
        prepareForSupportReport()
        lifecycleScope.launch {
            try {
                SupportReportCoordinator.submit(
                    requireContext(),
                    token,
                    getString(R.string.report_nothing_works_title)
                )
                // The success dialog is shown only after submit returns without throwing.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.nothing_works_success_title))
                    .setMessage(getString(R.string.nothing_works_success_msg))
                    .setPositiveButton("OK", null)
                    .show()
            } catch (e: Exception) {
                // Any exception from submit leads to the dialog offering other ways to connect,
                // not to an error message.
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

    internal fun showNextSignal() {
        // Only one signal dialog at a time, and only while the fragment is added, alerts are
        // enabled and it is at least RESUMED.
        if (displayedSignalId != null || !isAdded || !areThreatAlertsEnabled() ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        val signal = SignalDisplayPolicy.next(SignalStore.active(requireContext())) ?: return
        showSignalDialog(signal)
    }

    private fun showSignalDialog(signal: Signal) {
        // The guards are repeated because this method can also be reached without passing through
        // showNextSignal().
        if (displayedSignalId != null || !isAdded || !areThreatAlertsEnabled()) return
        // Either the type or the flag alone makes the signal read-fully.
        val readFully = signal.type == "forced_read" || signal.forced_read
        val scroll = ScrollView(requireContext())
        val content = TextView(requireContext()).apply {
            text = signal.message ?: ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // 24dp in pixels. At density 2.0 this gives 48px left and right and 24px top and
            // bottom.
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
            // Weight 1 lets the scroll view shrink for long messages so the checkbox below stays
            // on screen.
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
        // With cancel and outside-touch both off, the Close button is the only way out, so the
        // read-fully gate cannot be skipped with Back or a tap outside.
        dialog.setCanceledOnTouchOutside(false)
        // Identity and id checks keep a late dismiss of an older dialog from clearing the state of
        // a newer one.
        dialog.setOnDismissListener {
            if (activeSignalDialog === dialog) activeSignalDialog = null
            if (displayedSignalId == signal.id) displayedSignalId = null
            updateModeUI()
        }
        dialog.setOnShowListener {
            val closeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Close is enabled when the signal is not read-fully, or when the scroll view cannot
            // move further down, i.e. the end has been reached.
            val updateCloseState = {
                closeButton.isEnabled = !readFully || !scroll.canScrollVertically(1)
            }
            updateCloseState()
            if (readFully) {
                // Before layout the scroll view cannot scroll yet, so updateCloseState() would
                // enable the button. It is forced off here until the posted recheck runs after
                // layout.
                closeButton.isEnabled = false
                scroll.viewTreeObserver.addOnScrollChangedListener(updateCloseState)
                // Rechecks once the content is measured. A message short enough to fit without
                // scrolling enables Close straight away.
                scroll.post(updateCloseState)
            }
            closeButton.setOnClickListener {
                closeButton.isEnabled = false // double-tap guard
                // The signal is acknowledged only when the box is ticked. Otherwise it stays
                // eligible to be shown again.
                if (hideCheckbox.isChecked) acknowledgeSignal(signal.id)
                dialog.dismiss()
            }
        }

        // The shown id and dialog are recorded only after show() succeeds. If show() throws,
        // nothing is recorded, so a later showNextSignal() can try again instead of being blocked
        // by a dialog that never appeared.
        runCatching { dialog.show() }.onSuccess {
            displayedSignalId = signal.id
            activeSignalDialog = dialog
        }.onFailure {
            Log.w("TunnelListFragment", "Failed to display in-app alert ${signal.id}", it)
        }
    }

}
