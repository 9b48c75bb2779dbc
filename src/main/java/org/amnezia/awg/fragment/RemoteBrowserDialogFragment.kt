/*
 * Bottom sheet for buying remote workstations and managing the ones the user already has. When the
 * view is created it reads the user token from the parent TunnelListFragment and loads tariffs
 * from XTeleportClient.api into a radio group, falling back to two built-in plans if that fails.
 * With a token, it also lists the user's RDP services in a table. The buy button runs startOrder,
 * then performOrder, then confirmRdpPayment, which hands off to ServiceOrderFlow and reloads the
 * table when its callback runs. The tariff render and the order path share activeRdpButtons and
 * rdpTariffPrices, so the price check in performOrder passes only for a plan whose price is in
 * that map.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.launch

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.ServiceCardViews
import org.amnezia.awg.util.ServiceOrderFlow
import org.amnezia.awg.util.ServicePlanCards
import org.amnezia.awg.util.XTeleportServiceUi

/**
 * When the parent is not a TunnelListFragment the token is empty, so buying only shows the log-in
 * prompt and no services are loaded.
 */
class RemoteBrowserDialogFragment : BottomSheetDialogFragment() {
    /**
     * Plan radio buttons, cleared before each tariff load and passed to ServicePlanCards.render;
     * performOrder takes the first checked one and reads its tag as the plan id.
     */
    private val activeRdpButtons = arrayListOf<RadioButton>()
    /**
     * Prices keyed by plan id and looked up with the checked button's tag; a missing or
     * non-positive entry blocks the order.
     */
    private val rdpTariffPrices = linkedMapOf<String, Double>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.remote_browser_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Token falls back to an empty string when the parent is absent or returns null, and both
        // later checks treat empty as not logged in.
        val fragment = parentFragment as? TunnelListFragment
        val token = fragment?.getUserToken() ?: ""

        view.findViewById<Button>(R.id.btn_close)?.setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btn_buy_browser)?.let { buyBtn ->
            buyBtn.setOnClickListener {
                if (token.isEmpty()) {
                    Toast.makeText(context, R.string.rdp_error_login_first, Toast.LENGTH_SHORT).show()
                } else {
                    // The root view and button are passed on so the order path can read the
                    // contact fields and reload the table afterwards.
                    startOrder(token, view, buyBtn)
                }
            }
        }
        
        val rgPlans = view.findViewById<RadioGroup>(R.id.rg_rdp_plans)
        lifecycleScope.launch {
            // Clearing the shared collections and the group first means a reload never mixes stale
            // buttons or prices with new ones.
            rdpTariffPrices.clear()
            activeRdpButtons.clear()
            rgPlans.removeAllViews()
            try {
                val tariffs = XTeleportClient.api.getTariffs(group = "remote-workstations")
                // The fragment may have been removed while the request was pending, and rendering
                // then would touch a detached fragment.
                if (!isAdded) return@launch
                renderRdpTariffs(tariffs, rgPlans)
            } catch (e: Exception) {
                // On failure the built-in plans are shown only if the fragment is still added and
                // the group is on screen, followed by a toast with the error message or a generic
                // placeholder.
                if (!isAdded || !rgPlans.isShown) return@launch
                renderRdpTariffs(getFallbackRdpTariffs(), rgPlans)
                Toast.makeText(
                    context,
                    getString(R.string.prices_load_error, e.message ?: getString(R.string.prices_unknown)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Without a token there is nothing to list, so the active-services table stays as
        // inflated.
        if (token.isNotEmpty()) {
            loadActiveRdps(token, view)
        }
    }

    private fun startOrder(token: String, view: View, btnOrder: View) {
        // Orders start with one month here; the duration actually sent is derived from the plan id
        // in performOrder.
        performOrder(token, 1, view, btnOrder)
    }

    /**
     * Collects plan, contact method and contact from the sheet, validates them and passes a
     * RdpOrderRequest to the confirm step. It returns early with a toast on a blank contact or a
     * missing price, so nothing is sent in those cases.
     */
    private fun performOrder(token: String, months: Int, view: View, btnOrder: View) {
        val checkedButton = activeRdpButtons.firstOrNull { it.isChecked }
        // No checked button gives the default "rdp-a", which is also the first fallback plan; a
        // checked button whose tag is not a String gives "", which has no price and stops the
        // order below.
        val selectedPlanId = if (checkedButton == null) "rdp-a" else checkedButton.tag as? String ?: ""
        // Email is tested first, so it wins if both buttons were checked; the second button maps
        // to "signal", and with neither checked the method is "telegram".
        val method = when {
            view.findViewById<RadioButton>(R.id.rb_rdp_email).isChecked -> "email"
            view.findViewById<RadioButton>(R.id.rb_rdp_whatsapp).isChecked -> "signal"
            else -> "telegram"
        }
        val contact = view.findViewById<TextView>(R.id.et_rdp_contact).text.toString().trim()

        if (contact.isBlank()) {
            Toast.makeText(context, R.string.rdp_error_enter_contact, Toast.LENGTH_SHORT).show()
            return
        }

        // Example: tariffs rendered with rdp-b at 45.0 and rdp-b checked give a price of 45.0; a
        // plan stored with 0.0 is rejected the same as a missing one.
        val price = rdpTariffPrices[selectedPlanId]
        if (price == null || price <= 0.0) {
            Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
            return
        }

        // The suffix decides the term: "rdp-a-y" gives 12, "rdp-a-6m" gives 6, and plain "rdp-a"
        // gives 1.
        val durationMonths = when {
            selectedPlanId.endsWith("-y") -> 12
            selectedPlanId.endsWith("-6m") -> 6
            else -> 1
        }
        val request = RdpOrderRequest(selectedPlanId, durationMonths, method, contact)
        confirmRdpPayment(token, request, price, view, btnOrder)
    }

    private fun confirmRdpPayment(
        token: String,
        request: RdpOrderRequest,
        price: Double,
        root: View,
        btnOrder: View
    ) {
        // Delegates the payment step to ServiceOrderFlow with plan id, price and contact details;
        // the trailing lambda reloads the active-services table when ServiceOrderFlow invokes it,
        // so the new service appears without reopening the sheet.
        ServiceOrderFlow.show(
            this,
            token,
            request.planId,
            price,
            request.deliveryMethod,
            request.contactDetails
        ) {
            loadActiveRdps(token, root)
        }
    }

    private fun submitRdpOrder(
        token: String,
        request: RdpOrderRequest,
        price: Double,
        root: View,
        btnOrder: View,
        openRublePayment: Boolean
    ) {
        // The button stays disabled while the request runs so repeated taps cannot send a second
        // order; finally re-enables it whether the call succeeded or threw.
        btnOrder.isEnabled = false
        lifecycleScope.launch {
            try {
                XTeleportClient.api.orderRdp("Bearer $token", request)
                if (openRublePayment) {
                    // The ruble invoice, when requested, is opened before the success toast and
                    // the table refresh.
                    openRussianPayment(price)
                }
                Toast.makeText(context, getString(R.string.rdp_success), Toast.LENGTH_SHORT).show()
                loadActiveRdps(token, root)
            } catch (e: Exception) {
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            } finally {
                btnOrder.isEnabled = true
            }
        }
    }

    /**
     * Compares only the language of the first configured locale, so ru-RU and ru-BY both match.
     */
    private fun isRussianLocale(): Boolean = resources.configuration
        .locales[0]
        .language
        .equals("ru", ignoreCase = true)

    private fun openRussianPayment(amount: Double) {
        val ctx = requireContext()
        // Without a user name from the parent this returns before any progress is shown.
        val userName = (parentFragment as? TunnelListFragment)?.getUserName() ?: return
        // The progress dialog is indeterminate and cannot be cancelled by the user, so it stays
        // until the invoice call returns.
        val loading = ProgressDialog.show(ctx, null, getString(R.string.ruble_payment_loading), true, false)
        lifecycleScope.launch {
            val url = RublePayment.createInvoiceUrl(amount, userName)
            loading.dismiss()
            // A null URL means no invoice was created; the user gets an error toast and no tab
            // opens.
            if (url == null) {
                Toast.makeText(ctx, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
                return@launch
            }
            CustomTabsIntent.Builder().build().launchUrl(ctx, android.net.Uri.parse(url))
        }
    }

    /**
     * Fetches all services, keeps those whose serviceType is "RDP", sorts them with
     * XTeleportServiceUi and rebuilds the table rows.
     */
    private fun loadActiveRdps(token: String, view: View) {
        lifecycleScope.launch {
            try {
                val allServices = XTeleportClient.api.getServices("Bearer $token")
                val rdps = XTeleportServiceUi.sortServicesForDisplay(allServices.filter { it.serviceType == "RDP" })
                    
                val hsv = view.findViewById<View>(R.id.hsv_rdp_table)
                val tl = view.findViewById<TableLayout>(R.id.tl_rdp_table)
                // Row 0 is the header from the layout; it is hidden on every load but kept in
                // place so the removal below can skip it.
                val headerRow = tl.getChildAt(0)
                headerRow?.visibility = View.GONE
                val tvLabel = view.findViewById<TextView>(R.id.tv_active_rdps_label)

                if (rdps.isNotEmpty()) {
                    tvLabel.visibility = View.VISIBLE
                    hsv.visibility = View.VISIBLE
                    
                    // Remove old data rows (keep header)
                    val childCount = tl.childCount
                    // Example: with a header and three old rows childCount is 4, so three views
                    // are removed starting at index 1.
                    if (childCount > 1) tl.removeViews(1, childCount - 1)

                    for (rdp in rdps) {
                        tl.addView(createRdpTableRow(token, rdp))
                    }
                } else {
                    // The label and the table are both hidden when there are no RDP services, so
                    // no empty table is shown.
                    tvLabel.visibility = View.GONE
                    hsv.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Network or parse failures leave the table as it was and only show a toast.
                Toast.makeText(
                    context,
                    getString(R.string.rdp_error_load_services, e.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun createRdpTableRow(token: String, rdp: UserService): TableRow {
        // Reissue and password-change actions pass a message carrying the service id to
        // ServiceCardViews.support; the config action is added only when the service has config
        // content.
        val actions = buildList {
            add(getString(R.string.service_reissue) to {
                ServiceCardViews.support(
                    this@RemoteBrowserDialogFragment,
                    "RDP reissue\nService ID: ${rdp.ID}"
                )
            })
            add(getString(R.string.service_password_change) to {
                ServiceCardViews.support(
                    this@RemoteBrowserDialogFragment,
                    "RDP password change\nService ID: ${rdp.ID}"
                )
            })
            rdp.configContent?.let { config ->
                add(getString(R.string.rdp_btn_config) to {
                    showConfigDialog(token, rdp.ID, config, "config.rdp")
                })
            }
        }

        // The title falls back to the processing string while no server address is set;
        // listOfNotNull drops null entries such as a missing login.
        val row = ServiceCardViews.create(
            requireContext(),
            rdp.serverAddress ?: getString(R.string.rdp_processing),
            listOfNotNull(rdp.login, XTeleportServiceUi.formatExpiryDate(rdp.expiresAt)),
            actions
        )
        // A toggle is added only for a non-blank password; it starts masked and switches between
        // the mask and the real password by comparing its current text with the mask.
        if (!rdp.password.isNullOrBlank()) {
            val toggle = android.widget.Button(requireContext()).apply {
                text = "••••••••"
                isAllCaps = false
                setOnClickListener {
                    text = if (text.toString() == "••••••••") rdp.password else "••••••••"
                }
            }
            (row.getChildAt(0) as android.widget.LinearLayout).addView(toggle)
        }
        return row
    }

    /**
     * Builds a row of fixed columns: country, address, login, password, expiry and an action
     * strip. Sizes use display density, e.g. 8 dp of padding becomes 22 px at density 2.75.
     */
    private fun createLegacyRdpTableRow(token: String, rdp: UserService): TableRow {
        val row = TableRow(requireContext())
        val padding = (8 * resources.displayMetrics.density).toInt()
        row.setPadding(0, padding, 0, padding)

        val tvCountry = TextView(requireContext()).apply {
            text = "France"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
            setTypeface(null, Typeface.BOLD)
        }
        row.addView(tvCountry)

        // A service counts as processing if its address, login or password is empty, or its
        // address still reads "Provisioning..."; the address, login and password cells then show
        // placeholders.
        val isProcessing = (rdp.serverAddress.isNullOrEmpty() || rdp.serverAddress == "Provisioning..." ||
                           rdp.login.isNullOrEmpty() || rdp.password.isNullOrEmpty())

        val tvIp = TextView(requireContext()).apply {
            text = if (isProcessing) getString(R.string.rdp_processing) + "..." else rdp.serverAddress
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 12f
            setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
        }
        row.addView(tvIp)

        val tvLogin = TextView(requireContext()).apply {
            text = if (isProcessing) "N/A" else rdp.login
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 12f
            setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
        }
        row.addView(tvLogin)

        val tvPass = TextView(requireContext()).apply {
            text = if (isProcessing) "N/A" else rdp.password
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 12f
            setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
        }
        row.addView(tvPass)

        val tvExpiry = TextView(requireContext()).apply {
            text = XTeleportServiceUi.formatExpiryDate(rdp.expiresAt)
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 12f
            setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
        }
        row.addView(tvExpiry)

        val actionLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        
        // Processing rows get a status label instead of the key button, so a password change is
        // not offered on this row before credentials exist.
        if (isProcessing) {
            val tvStatus = TextView(requireContext()).apply {
                text = getString(R.string.rdp_processing)
                setTextColor(0xFFFFFF00.toInt()) // Yellow for processing
                textSize = 12f
                setPadding(0, 0, 0, 0)
            }
            actionLayout.addView(tvStatus)
        } else {
            val btnKey = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
                text = getString(R.string.rdp_btn_key)
                setTextColor(Color.parseColor("#00E5FF"))
                textSize = 11f
                setPadding(0, 0, 0, 0)
                setOnClickListener {
                    performRdpPasswordChange(token, rdp)
                }
            }
            actionLayout.addView(btnKey)
        }

        // Copied to a local val so the click lambda keeps the non-null value checked just below.
        val configContent = rdp.configContent
        if (!configContent.isNullOrEmpty()) {
            val btnConfig = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
                text = getString(R.string.rdp_btn_config)
                setTextColor(Color.parseColor("#2ECC71"))
                textSize = 11f
                setPadding(padding, 0, 0, 0)
                setOnClickListener {
                    showConfigDialog(token, rdp.ID, configContent, "config.rdp")
                }
            }
            actionLayout.addView(btnConfig)
        }

        // Renew is added to every row, whether processing or not.
        val btnRenew = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
            text = getString(R.string.rdp_btn_renew)
            setTextColor(Color.parseColor("#E67E22"))
            textSize = 11f
            setPadding(padding, 0, 0, 0)
            setOnClickListener {
                performRdpRenewal(token, rdp)
            }
        }
        actionLayout.addView(btnRenew)

        row.addView(actionLayout)
        return row
    }

    /**
     * Asks for confirmation first, and only the positive button calls changeRdpPassword. The new
     * password from the response is shown in a second dialog, then the table reloads.
     */
    private fun performRdpPasswordChange(token: String, rdp: UserService) {
        val ctx = requireContext()
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.rdp_pwd_change_title))
            .setMessage(getString(R.string.rdp_pwd_change_msg))
            .setPositiveButton(getString(R.string.rdp_pwd_change_btn)) { _, _ ->
                lifecycleScope.launch {
                    try {
                        val response = XTeleportClient.api.changeRdpPassword("Bearer $token", rdp.ID)
                        
                        val builder = AlertDialog.Builder(ctx)
                        builder.setTitle(getString(R.string.rdp_changed_success_title))
                        builder.setMessage(getString(R.string.rdp_changed_success_msg, response.password))
                        builder.setPositiveButton("OK", null)
                        val passwordDialog = builder.show()
                        passwordDialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
                        
                        // requireView throws if the view is gone when the call returns; that
                        // exception is caught below and shown as a toast.
                        loadActiveRdps(token, requireView())
                    } catch (e: Exception) {
                        Toast.makeText(ctx, ctx.getString(R.string.rdp_error, e.message), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    }

    /**
     * Requests an invoice for a fixed amount of 10.0 and opens the URL in a Custom Tab; a null URL
     * does nothing, and any exception becomes a short toast.
     */
    private fun performRdpRenewal(token: String, rdp: UserService) {
        val ctx = requireContext()
        lifecycleScope.launch {
            try {
                val amount = 10.0
                RublePayment.createInvoiceUrl(amount, token)?.let { url ->
                    CustomTabsIntent.Builder().build().launchUrl(ctx, url.toUri())
                }
            } catch (e: Exception) {
                Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the config dialog in code: a title, a scrolling monospace view of the content, and
     * copy and download buttons side by side. Download does not reuse configContent; it fetches
     * the file again for serviceId and writes it under filename through saveConfigFile.
     */
    private fun showConfigDialog(token: String, serviceId: String, configContent: String, filename: String) {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        
        val layout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding((24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt())
            setBackgroundColor(Color.parseColor("#151515"))
        }
        
        val tvTitle = TextView(ctx).apply {
            text = getString(R.string.rdp_config_profile_title)
            setTextColor(Color.parseColor("#00B4D8"))
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 16)
        }
        layout.addView(tvTitle)
        
        val scrollView = android.widget.ScrollView(ctx).apply {
            // Height is fixed at 200 dp, e.g. 600 px at density 3, so a long config scrolls
            // instead of growing the dialog.
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * resources.displayMetrics.density).toInt())
            setBackgroundColor(Color.parseColor("#1C1C1C"))
            setPadding(16, 16, 16, 16)
        }
        
        val tvContent = TextView(ctx).apply {
            text = configContent
            setTextColor(Color.WHITE)
            textSize = 12f
            typeface = android.graphics.Typeface.MONOSPACE
        }
        scrollView.addView(tvContent)
        layout.addView(scrollView)
        
        val btnLayout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, 24, 0, 0)
        }

        val btnCopy = android.widget.Button(ctx, null, com.google.android.material.R.style.Widget_MaterialComponents_Button).apply {
            text = getString(R.string.rdp_btn_copy)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#2C2C2C"))
            // Width 0 with weight 1 on both buttons splits the row evenly between copy and
            // download.
            layoutParams =
                android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .also { it.marginEnd = 8 }
            setOnClickListener {
                // The system service is cast with as?, so the clip is set only when a
                // ClipboardManager comes back.
                val clipboard = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                    as? android.content.ClipboardManager
                val clip = android.content.ClipData.newPlainText("VPN Config", configContent)
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(ctx, R.string.rdp_copied_to_clipboard, Toast.LENGTH_SHORT).show()
            }
        }
        btnLayout.addView(btnCopy)

        val btnDownload = android.widget.Button(ctx, null, com.google.android.material.R.style.Widget_MaterialComponents_Button).apply {
            text = getString(R.string.rdp_btn_download)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#00B4D8"))
            layoutParams =
                android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .also { it.marginStart = 8 }
            setOnClickListener {
                lifecycleScope.launch {
                    try {
                        // The success toast shows only after the download and saveConfigFile both
                        // return without throwing.
                        saveConfigFile(ctx, filename, XTeleportClient.api.downloadRdpConfig("Bearer $token", serviceId))
                        Toast.makeText(ctx, R.string.rdp_downloaded, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(
                            ctx,
                            getString(R.string.rdp_error_download, e.message ?: ""),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        btnLayout.addView(btnDownload)
        layout.addView(btnLayout)
        
        builder.setView(layout)
        // A null listener means the close button just dismisses the dialog.
        builder.setPositiveButton(getString(R.string.rdp_btn_close), null)
        
        val configDialog = builder.show()
        configDialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    }

    private fun renderRdpTariffs(tariffs: List<TariffDto>, container: RadioGroup) {
        // Both shared collections are handed to ServicePlanCards.render with the "rdp" key; after
        // onViewCreated clears them, this is the only place in this class that passes them on.
        ServicePlanCards.render(container, tariffs, "rdp", activeRdpButtons, rdpTariffPrices)
    }

    /**
     * Used only when the tariff request fails. Returns two EUR plans, rdp-a at 15.0 and rdp-b at
     * 45.0, each labelled 30 days; rdp-a matches the default plan id in performOrder.
     */
    private fun getFallbackRdpTariffs(): List<TariffDto> {
        return listOf(
            TariffDto(
                "rdp-a",
                "rdp-a",
                "rdp",
                "remote-workstations",
                mapOf("en" to "RDP", "ru" to "RDP"),
                mapOf("en" to "Stealth Plan", "ru" to "Stealth Тариф"),
                mapOf("en" to "Secure remote workstation (€15/mo)", "ru" to "Безопасная удаленная рабочая станция (€15/мес)"),
                15.0,
                "EUR",
                30,
                mapOf("en" to "30 days", "ru" to "30 дней"),
                null,
                true,
                1
            ),
            TariffDto(
                "rdp-b",
                "rdp-b",
                "rdp",
                "remote-workstations",
                mapOf("en" to "RDP", "ru" to "RDP"),
                mapOf("en" to "Power Plan", "ru" to "Power Тариф"),
                mapOf("en" to "High-performance workstation (€45/mo)", "ru" to "Высокопроизводительная рабочая станция (€45/мес)"),
                45.0,
                "EUR",
                30,
                mapOf("en" to "30 days", "ru" to "30 дней"),
                null,
                true,
                2
            )
        )
    }
}
