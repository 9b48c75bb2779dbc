/*
 * A bottom sheet where a signed-in user picks an eSIM tariff and places an order with a contact
 * method, and where the user manages the eSIMs they already hold. onViewCreated reads the bearer
 * token from the parent TunnelListFragment and loads the tariffs, falling back to two built-in
 * plans. ServicePlanCards renders these and is given the shared button list and price map, which
 * the order button later reads. A valid order goes to ServiceOrderFlow, whose completion callback
 * reloads the eSIM table. loadActiveEsims fetches services and orders in parallel and rebuilds the
 * table rows, and the rows open the install, config, number-change, reissue and renewal dialogs
 * that are built in code.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.Order
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant
import org.amnezia.awg.util.EsimOrderPlan
import org.amnezia.awg.util.ServiceCardViews
import org.amnezia.awg.util.ServiceOrderFlow
import org.amnezia.awg.util.ServicePlanCards
import org.amnezia.awg.util.XTeleportServiceUi

/**
 * All coroutines here run in the fragment's lifecycleScope, so they are cancelled when the
 * fragment is destroyed. The mutable state declared further down lives only as long as this
 * fragment instance.
 */
class EsimDialogFragment : BottomSheetDialogFragment() {
    /**
     * attachToRoot is false because the fragment machinery adds the returned view to its container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.esim_dialog_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the sheet is not hosted by a TunnelListFragment, or there is no token, the token is
        // the empty string. Ordering is then refused and active eSIMs are not loaded, but tariffs
        // still load without an Authorization header.
        val tunnelListFragment =
            parentFragment as? TunnelListFragment
        val userToken = tunnelListFragment?.getUserToken() ?: ""

        // Safe calls let a layout without this button still work instead of throwing.
        view.findViewById<Button>(R.id.btn_close)?.setOnClickListener { dismiss() }
        // Hide the name and country inputs together with their container rows
        listOf(R.id.et_esim_first_name, R.id.et_esim_last_name, R.id.et_esim_countries).forEach { id ->
            (view.findViewById<View>(id)?.parent?.parent as? View)?.visibility = View.GONE
        }

        // The group is passed to the renderer as the container, but the selection is read back
        // from activeEsimButtons, not from the group's checked id.
        val rgTariffs = view.findViewById<RadioGroup>(R.id.rg_tariffs)

        // Any exception from the request or the filter gives an empty list, and an empty result
        // from any cause falls back to the built-in plans. For example, a reply holding only VPN
        // tariffs filters down to nothing, so esim-a (7.0) and esim-b (30.0) are shown.
        lifecycleScope.launch {
            val apiTariffs = try {
                val auth = if (userToken.isNotEmpty()) "Bearer $userToken" else null
                // A tariff is kept only if its service_type is "esim" in any case and
                // EsimOrderPlan.fromTariff accepts it, that is, returns non-null.
                XTeleportClient.api.getTariffs(auth).filter { it.service_type.equals("esim", ignoreCase = true) && EsimOrderPlan.fromTariff(it) != null }
            } catch (_: Exception) {
                emptyList()
            }
            val tariffs = apiTariffs.ifEmpty { getFallbackEsimTariffs() }
            // Rendering gets activeEsimButtons and esimTariffPrices, and the order click handler
            // relies on what they hold afterwards.
            renderEsimTariffs(tariffs, rgTariffs)
        }

        // The checks run in a fixed order: login, then tariff selection, then contact. The first
        // one that fails shows a toast and ends the click without a request.
        view.findViewById<View>(R.id.btn_order_esim)?.setOnClickListener {
            if (userToken.isEmpty()) {
                Toast.makeText(context, getString(R.string.esim_toast_login_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The tariff id is the tag of the first checked button. A checked button whose tag is
            // not a String counts as no selection.
            val selectedTariffId = activeEsimButtons.firstOrNull { it.isChecked }?.tag as? String
            if (selectedTariffId == null) {
                Toast.makeText(context, R.string.esim_choose_tariff, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The email button is checked first, then the other button. Any other state, including
            // nothing checked, falls through to "telegram".
            val method =
                if (view.findViewById<RadioButton>(R.id.rb_email).isChecked) {
                    "email"
                } else if (view.findViewById<RadioButton>(R.id.rb_whatsapp).isChecked) {
                    "signal"
                } else {
                    "telegram"
                }

            // Contact text is trimmed, so input made only of whitespace becomes empty and fails
            // the blank check below.
            val contact = view
                .findViewById<TextView>(R.id.et_contact_details)
                .text
                .toString()
                .trim()
            // These three fields are hidden above but are still read here without safe calls, so
            // the views must exist in the layout. Their trimmed text is sent even when empty.
            val firstName = view.findViewById<TextView>(R.id.et_esim_first_name).text.toString().trim()
            val lastName = view.findViewById<TextView>(R.id.et_esim_last_name).text.toString().trim()
            val countries = view.findViewById<TextView>(R.id.et_esim_countries).text.toString().trim()

            if (contact.isBlank()) {
                Toast.makeText(context, getString(R.string.esim_toast_contact_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A blank countries value becomes null. Empty first and last names are sent as empty
            // strings.
            val orderRequest = EsimOrderRequest(
                planId = selectedTariffId,
                deliveryMethod = method,
                contactDetails = contact,
                firstName = firstName,
                lastName = lastName,
                countries = countries.takeIf { it.isNotBlank() }
            )
            // The price is looked up by tariff id in the map filled during rendering. A missing
            // price, or one of zero or below, shows the payment error and sends no order. For
            // example, selecting esim-a finds 7.0 and goes on to confirmation.
            val price = esimTariffPrices[selectedTariffId]
            if (price != null && price > 0) {
                confirmEsimPayment(userToken, orderRequest, price, view)
            } else {
                Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
            }

        }

        // Without a token, the active-eSIM label and table keep their state from the layout.
        if (userToken.isNotEmpty()) {
            loadActiveEsims(userToken, view)
        }
    }

    /**
     * Only the plan id, price, delivery method and contact reach ServiceOrderFlow; the names and
     * countries in the request are not passed on. The callback reloads the table with the same
     * token and root view, so a finished order shows up as a row.
     */
    private fun confirmEsimPayment(token: String, request: EsimOrderRequest, price: Double, root: View) = ServiceOrderFlow.show(this, token, request.planId, price, request.deliveryMethod, request.contactDetails) { loadActiveEsims(token, root) }

    /**
     * Sends the order directly. On an HTTP success it can first start the ruble checkout, then
     * toasts and dismisses the sheet. On an HTTP error it toasts the status code, and on an
     * exception it toasts the message.
     */
    private fun submitEsimOrder(
        token: String,
        request: EsimOrderRequest,
        price: Double,
        root: View,
        openPaymentOnSuccess: Boolean,
    ) {
        lifecycleScope.launch {
            try {
                val response =
                    XTeleportClient.api.sendEsimOrder(
                        "Bearer $token",
                        request,
                    )
                // use closes the raw HTTP response once its status has been read.
                response.raw().use {
                    if (it.isSuccessful) {
                        if (openPaymentOnSuccess) {
                            openRussianPayment(price)
                        }
                        Toast.makeText(context, getString(R.string.esim_toast_order_success), Toast.LENGTH_LONG).show()
                        dismiss()
                    } else {
                        Toast
                            .makeText(
                                context,
                                getString(R.string.esim_toast_order_failed, it.code.toString()),
                                Toast.LENGTH_LONG,
                            ).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.esim_toast_error, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only the primary configured locale is checked, by its language code, with case ignored.
     */
    private fun isRussianLocale(): Boolean = resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    /**
     * Returns quietly with no feedback when the parent fragment yields no username. Otherwise it
     * requests a checkout URL for the amount and opens it through RublePaymentLauncher.
     */
    private fun openRussianPayment(amount: Double) {
        val context = requireContext()
        val tunnelListFragment =
            parentFragment as? TunnelListFragment
        val username =
            tunnelListFragment?.getUserName()
                ?: return

        // The progress dialog is indeterminate and cannot be cancelled by the user. Only the
        // finally block below closes it.
        val progress =
            ProgressDialog.show(
                context,
                null,
                getString(R.string.ruble_payment_loading),
                true,
                false,
            )
        lifecycleScope.launch {
            try {
                val response =
                    XTeleportClient.api.getRublePaymentCheckoutUrl(
                        org.amnezia.awg.backend.api.RublePaymentRequest(
                            amount = amount,
                            username = username,
                        ),
                    )
                // The launcher is called only when the success flag is set and a URL is present. A
                // success flag with a null URL counts as an error.
                if (response.success && response.checkout_url != null) {
                    org.amnezia.awg.util.RublePaymentLauncher
                        .open(context, response.checkout_url)
                } else {
                    Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure or an exception, so the dialog never stays open once
                // the request ends.
                progress.dismiss()
            }
        }
    }

    /**
     * Filled through renderEsimTariffs. Each button's tag is expected to be the tariff id as a
     * String.
     */
    private val activeEsimButtons =
        arrayListOf<RadioButton>()

    /**
     * Maps a tariff id to its price. The order handler treats a missing key the same as a price of
     * zero.
     */
    private val esimTariffPrices =
        mutableMapOf<String, Double>()

    /**
     * True while a number-change ticket is in flight. It blocks a second request for every eSIM,
     * not only the one being changed.
     */
    private var numberChangePending: Boolean =
        false

    /**
     * Service IDs whose number-change ticket was sent successfully. Later taps for those IDs do
     * nothing until the fragment is recreated.
     */
    private val numberChangeRequestedIds =
        mutableSetOf<String>()

    /**
     * Fetches services and orders in parallel, then rebuilds the table: service rows first, then
     * pending-order placeholders. Any failure leaves the table as it was, with no message.
     */
    private fun loadActiveEsims(userToken: String, view: View) {
        lifecycleScope.launch {
            try {
                val authHeader = "Bearer $userToken"

                // A failed request surfaces here and is handled by the catch below
                val (services, orders) = coroutineScope {
                    val servicesDeferred = async { XTeleportClient.api.getServices(authHeader) }

                    // Orders are optional: a failure here becomes an empty list, so the eSIM
                    // services still render without pending placeholders.
                    val ordersDeferred = async {
                        runCatching { XTeleportClient.api.getOrders(authHeader) }.getOrDefault(emptyList())
                    }

                    // Inside coroutineScope, a failure in the services request cancels the orders
                    // request and rethrows to the outer catch.
                    servicesDeferred.await() to ordersDeferred.await()
                }

                // Only services whose type is eSIM in any case are kept, in the order
                // XTeleportServiceUi.sortServicesForDisplay returns.
                val activeEsims = XTeleportServiceUi.sortServicesForDisplay(services.filter { it.serviceType.equals("eSIM", ignoreCase = true) })

                // Pending eSIM orders are shown as placeholder rows
                val pendingEsimOrders = orders.filter { it.service_type.equals("eSIM", ignoreCase = true) && it.status.equals("pending", ignoreCase = true) }

                // Child 0 of the table is treated as the header. It is hidden on every load but
                // stays in place, so the clearing below can skip it.
                val scrollViewer = view.findViewById<View>(R.id.hsv_esim_table)
                val tlEsim = view.findViewById<android.widget.TableLayout>(R.id.tl_esim_table)
                val header = tlEsim.getChildAt(0)
                header?.visibility = View.GONE

                val tvActiveEsimsLabel = view.findViewById<android.widget.TextView>(R.id.tv_active_esims_label)

                // With nothing to show, the label and scroller are hidden and the old rows are
                // left in place but out of sight.
                if (activeEsims.isEmpty() && pendingEsimOrders.isEmpty()) {
                    tvActiveEsimsLabel.visibility = View.GONE
                    scrollViewer.visibility = View.GONE
                    return@launch
                }

                tvActiveEsimsLabel.visibility = View.VISIBLE
                scrollViewer.visibility = View.VISIBLE

                // Remove all rows except header
                val childCount = tlEsim.childCount
                // Clearing everything after the header stops rows from piling up on repeated
                // reloads. For example, a header plus 3 rows gives childCount 4, so removeViews(1,
                // 3) leaves only the header.
                if (childCount > 1) {
                    tlEsim.removeViews(1, childCount - 1)
                }

                activeEsims.forEach { esim ->
                    tlEsim.addView(createEsimTableRow(userToken, esim))
                }

                // Add placeholders for pending orders
                pendingEsimOrders.forEach { order ->
                    tlEsim.addView(createPendingOrderRow(order))
                }
            } catch (e: Exception) {
                // Load errors are ignored
            }
        }
    }

    /**
     * Builds a four-cell row in plan, number, date and status order. The plan cell shows the raw
     * plan_id because a pending order has no display name.
     */
    private fun createPendingOrderRow(order: Order): TableRow {
        val density = resources.displayMetrics.density
        // Converts 8dp to pixels and truncates. At density 2.75 this gives 22px of top and bottom
        // padding.
        val vPadding = (8 * density).toInt()

        val row = TableRow(requireContext())
        row.setPadding(0, vPadding, 0, vPadding)

        // Plan
        row.addView(tableCell(order.plan_id, bold = true))

        // Number
        row.addView(tableCell(getString(R.string.esim_num_none)))

        // Date
        row.addView(tableCell("—"))

        // Status
        row.addView(tableCell(getString(R.string.esim_status_processing), textColor = Color.YELLOW))

        return row
    }

    /**
     * Each cell defaults to light gray, 12sp, not bold, with 16dp of end padding so the columns
     * stay apart.
     */
    private fun tableCell(
        text: CharSequence,
        bold: Boolean = false,
        textColor: Int = Color.LTGRAY,
    ): TextView = TextView(requireContext()).apply {
        this.text = text
        setTextColor(textColor)
        textSize = 12f
        setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
        if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
    }

    /**
     * Builds a service card. The detail lines are the phone number, total data and the formatted
     * expiry, and listOfNotNull drops any that are null. Install, number change and reissue are
     * always offered. The config action is added only when configContent is non-null, and then the
     * known text is passed in.
     */
    private fun createEsimTableRow(
        userToken: String,
        esim: UserService,
    ): TableRow {
        val actions = buildList<Pair<String, () -> Unit>> {
            // The install dialog opens only when the eSIM has an activation payload; otherwise the
            // tap has no visible effect.
            add(getString(R.string.esim_btn_install) to { showEsimInstallationDialog(esim) })
            add(getString(R.string.service_change_number) to { requestNumberChange(userToken, esim) })
            // Reissue goes through the shared support helper with a message that carries this
            // service's ID.
            add(getString(R.string.service_reissue) to { ServiceCardViews.support(this@EsimDialogFragment, "eSIM reissue\nService ID: ${esim.ID}") })
            esim.configContent?.let { add(getString(R.string.esim_btn_config) to { showConfigDialog(userToken, esim.ID, it, "esim.conf") }) }
        }
        return ServiceCardViews.create(requireContext(), XTeleportServiceUi.serviceDisplayName(requireContext(), esim), listOfNotNull(esim.esim?.phone_number, esim.esim?.total_data, XTeleportServiceUi.formatExpiryDate(esim.expiresAt)), actions)
    }

    /**
     * Ignores the tap when a request is in flight, when this ID was already sent, or when no
     * non-blank username is available. The pending flag is set before the launch and cleared in
     * finally, so a failure allows a retry. The ID is recorded only after a successful send. Every
     * branch evaluates to Unit.
     */
    private fun requestNumberChange(token: String, esim: UserService) = if (numberChangePending || esim.ID in numberChangeRequestedIds) Unit else (parentFragment as? TunnelListFragment)?.getUserName().orEmpty().takeIf { it.isNotBlank() }?.let { login -> numberChangePending = true; lifecycleScope.launch { try { XTeleportClient.api.createSupportTicketTolerant("Bearer $token", SupportTicketRequest("username: $login\nrequest to change eSIM number\nService ID: ${esim.ID}")); numberChangeRequestedIds += esim.ID; Toast.makeText(context, R.string.support_success, Toast.LENGTH_LONG).show() } catch (e: Exception) { Toast.makeText(context, e.message, Toast.LENGTH_LONG).show() } finally { numberChangePending = false } } } ?: Unit

    /**
     * A wider row with separate cells for name, number and expiry plus a button strip. Install
     * appears only with a non-empty activation payload, and a processing label takes its place
     * otherwise. Config and renew buttons are always present.
     */
    private fun createLegacyEsimTableRow(
        userToken: String,
        esim: UserService,
    ): TableRow {
        val density = resources.displayMetrics.density
        val vPadding = (8 * density).toInt()

        val row = TableRow(requireContext())
        row.setPadding(0, vPadding, 0, vPadding)

        val cellPaddingEnd = (16 * density).toInt()

        // Plan
        row.addView(
            TextView(requireContext()).apply {
                text = XTeleportServiceUi.serviceDisplayName(requireContext(), esim)
                setTextColor(Color.WHITE)
                textSize = 12f
                setPadding(0, 0, cellPaddingEnd, 0)
                setTypeface(null, Typeface.BOLD)
            },
        )

        // A null or blank phone number both show the "no number" string.
        val msisdn =
            esim.esim
                ?.phone_number
                ?.takeIf { it.isNotBlank() }
                ?: getString(R.string.esim_num_none)
        row.addView(
            TextView(requireContext()).apply {
                text = msisdn
                setTextColor(Color.LTGRAY)
                textSize = 12f
                setPadding(0, 0, cellPaddingEnd, 0)
            },
        )

        // Date
        row.addView(
            TextView(requireContext()).apply {
                text = XTeleportServiceUi.formatExpiryDate(esim.expiresAt)
                setTextColor(Color.LTGRAY)
                textSize = 12f
                setPadding(0, 0, cellPaddingEnd, 0)
            },
        )

        // Action / Buttons
        val actionLayout =
            LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
            }

        val activationPayload = esim.esim?.activationPayload
        // An empty payload is treated the same as a missing one, so the row shows the processing
        // label instead of the install button.
        if (!activationPayload.isNullOrEmpty()) {
            val btnInstall =
                Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
                    text = getString(R.string.esim_btn_install)
                    setTextColor(Color.parseColor("#00B4D8"))
                    textSize = 11f
                    setPadding(0, 0, 0, 0)
                    setOnClickListener { showEsimInstallationDialog(esim) }
                }
            actionLayout.addView(btnInstall)
        } else {
            val tvProcessing =
                TextView(requireContext()).apply {
                    text = getString(R.string.esim_status_processing)
                    setTextColor(Color.YELLOW)
                    textSize = 12f
                    setPadding(0, 0, 0, 0)
                }
            actionLayout.addView(tvProcessing)
        }

        // Config link
        val configContent = esim.configContent
        val btnConfig =
            Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
                text = getString(R.string.esim_btn_config)
                setTextColor(Color.parseColor("#2ECC71"))
                textSize = 11f
                setPadding((8 * density).toInt(), 0, 0, 0)
                setOnClickListener {
                    showConfigDialog(
                        userToken,
                        esim.ID,
                        configContent,
                        "esim-${esim.ID}.conf",
                    )
                }
            }
        actionLayout.addView(btnConfig)

        // Renew
        val btnRenew =
            Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton).apply {
                text = getString(R.string.esim_btn_renew)
                setTextColor(Color.parseColor("#E67E22"))
                textSize = 11f
                setPadding((8 * density).toInt(), 0, 0, 0)
                // Renewal works out its amount from the plan name, not from the tariff price map.
                setOnClickListener { performEsimRenewal(userToken, esim) }
            }
        actionLayout.addView(btnRenew)

        row.addView(actionLayout)

        return row
    }

    /**
     * The whole dialog is built and shown only inside the let. A null payload shows nothing at
     * all, not even a toast. The same payload is offered as a tappable link, a QR code and a text
     * label.
     */
    private fun showEsimInstallationDialog(esim: UserService) {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        // We will create a custom layout to show everything
        val layout =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val padding = (24 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }

        esim.esim?.activationPayload?.let { payload ->
            // Link Section
            val tvLinkTitle =
                TextView(context).apply {
                    text = getString(R.string.esim_install_dialog_link_label)
                    setTextColor(Color.parseColor("#00B4D8"))
                    textSize =
                        11f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            layout.addView(tvLinkTitle)

            val tvLink =
                TextView(context).apply {
                    text = payload
                    setTextColor(Color.parseColor("#00E5FF"))
                    textSize = 13f
                    paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
                    gravity = Gravity.CENTER_HORIZONTAL
                    // These paddings, like the other fixed ones in this dialog, are raw pixels,
                    // not dp-scaled values.
                    setPadding(0, 4, 0, 24)
                    setOnClickListener {
                        try {
                            // When no app can handle the URI, the exception (such as
                            // ActivityNotFoundException) is caught and a toast is shown.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payload)))
                        } catch (e: Exception) {
                            Toast.makeText(context, getString(R.string.esim_install_dialog_error_open_link), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            layout.addView(tvLink)

            // QR Section
            val tvQrTitle =
                TextView(context).apply {
                    text = getString(R.string.esim_install_dialog_qr_label)
                    setTextColor(Color.WHITE)
                    textSize = 11f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, 0, 0, 12)
                }
            layout.addView(tvQrTitle)

            val qrCard =
                MaterialCardView(context).apply {
                    setCardBackgroundColor(Color.WHITE)
                    radius = 16f
                    // The card and the QR bitmap are both 280dp square, so the code fills the
                    // card. At density 3 each side is 840px.
                    val sizePx = (280 * resources.displayMetrics.density).toInt()
                    layoutParams =
                        LinearLayout.LayoutParams(sizePx, sizePx).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                }

            val qrImage =
                ImageView(context).apply {
                    val sizePx = (280 * resources.displayMetrics.density).toInt()
                    val barcodeEncoder = BarcodeEncoder()
                    val bitmap = barcodeEncoder.encodeBitmap(payload, BarcodeFormat.QR_CODE, sizePx, sizePx)
                    setImageBitmap(bitmap)
                }
            qrCard.addView(qrImage)
            layout.addView(qrCard)

            val tvLpaText =
                TextView(context).apply {
                    text = getString(R.string.esim_install_dialog_lpa_label, payload)
                    setTextColor(Color.GRAY)
                    textSize = 11f
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, 16, 0, 0)
                }
            layout.addView(tvLpaText)

            builder.setView(layout)
            builder.setPositiveButton(getString(R.string.esim_install_dialog_btn_close), null)
            builder.show()
        }
    }

    /**
     * Runs in two phases. With null or blank content it downloads the config and calls itself
     * again with the text; only a call with text builds the dialog. The context is taken once up
     * front and reused by the coroutine's toast.
     */
    private fun showConfigDialog(
        userToken: String,
        serviceId: String,
        configContent: String?,
        filename: String,
    ) {
        val context = requireContext()
        if (configContent.isNullOrBlank()) {
            lifecycleScope.launch {
                try {
                    val body = XTeleportClient.api.downloadServiceConfig("Bearer $userToken", serviceId)
                    // ResponseBody.string() reads the whole body into memory and closes it.
                    showConfigDialog(userToken, serviceId, body.string(), filename)
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        getString(R.string.esim_toast_profile_failed, e.message),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            return
        }

        val dialogBuilder = AlertDialog.Builder(context)
        val layout =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val padding = (24 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }

        // Title Section
        val tvTitle =
            TextView(context).apply {
                text = getString(R.string.esim_config_dialog_title)
                setTextColor(Color.parseColor("#00B4D8"))
                textSize = 12f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, 16)
            }
        layout.addView(tvTitle)

        // Scrollable configuration contents section
        val scrollView =
            android.widget.ScrollView(context).apply {
                // A fixed 200dp height keeps long configs scrolling inside the box instead of
                // stretching the dialog.
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (200 * resources.displayMetrics.density).toInt(),
                    )
                setBackgroundColor(Color.parseColor("#1C1C1C"))
                setPadding(16, 16, 16, 16)
            }

        val tvContent =
            TextView(context).apply {
                text = configContent
                setTextColor(Color.WHITE)
                textSize = 12f
                typeface = android.graphics.Typeface.MONOSPACE
            }
        scrollView.addView(tvContent)
        layout.addView(scrollView)

        // Actions row (Copy & Download)
        val actionsRow =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 24, 0, 0)
            }

        val btnCopy =
            Button(context, null, com.google.android.material.R.style.Widget_MaterialComponents_Button).apply {
                text = getString(R.string.esim_config_dialog_btn_copy)
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#2C2C2C"))
                // A width of 0 with weight 1 on both buttons splits the row evenly, with 8px on
                // each side of the gap between them.
                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                lp.marginEnd = 8
                layoutParams = lp
                setOnClickListener {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("VPN Config", configContent)
                    // If the clipboard service cannot be obtained, nothing is copied.
                    clipboard?.setPrimaryClip(clip)
                    Toast.makeText(context, getString(R.string.esim_toast_copied), Toast.LENGTH_SHORT).show()
                }
            }
        actionsRow.addView(btnCopy)

        val btnDownload =
            Button(context, null, com.google.android.material.R.style.Widget_MaterialComponents_Button).apply {
                text = getString(R.string.esim_config_dialog_btn_download)
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#00B4D8"))
                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                lp.marginStart = 8
                layoutParams = lp
                setOnClickListener {
                    // The download is handed the service ID and the file name, not the text shown
                    // in the dialog.
                    lifecycleScope.launch {
                        downloadConfigFile(serviceId, userToken, context, filename, this@EsimDialogFragment)
                    }
                }
            }
        actionsRow.addView(btnDownload)

        layout.addView(actionsRow)

        dialogBuilder.setView(layout)
        dialogBuilder.setPositiveButton(getString(R.string.esim_install_dialog_btn_close), null)
        dialogBuilder.show()
    }

    /**
     * Gets the renewal amount from plan-name keywords, then runs requestEsimRenewal in a
     * coroutine.
     */
    private fun performEsimRenewal(
        userToken: String,
        esim: UserService,
    ) {
        val context = requireContext()

        // Renewal amount chosen by plan name
        val amount = if (esim.planName?.contains("data", ignoreCase = true) == true ||
            esim.planName?.contains("unlim", ignoreCase = true) == true ||
            esim.planName?.contains("multi", ignoreCase = true) == true
        ) 30.0 else 7.0

        lifecycleScope.launch {
            requestEsimRenewal(userToken, amount, context, this@EsimDialogFragment, esim)
        }
    }

    /**
     * The service-type key "esim" is passed with the shared button list and price map, which the
     * order handler reads afterwards.
     */
    private fun renderEsimTariffs(tariffs: List<TariffDto>, container: RadioGroup) = ServicePlanCards.render(container, tariffs, "esim", activeEsimButtons, esimTariffPrices)

    /**
     * Two built-in plans, used only when the API yields no usable eSIM tariffs. Their ids, esim-a
     * and esim-b, become the button tags and price-map keys, priced 7.0 and 30.0 EUR for 31 days
     * with sort_order 1 and 2. The unnamed null fills the parameter between duration and active.
     */
    private fun getFallbackEsimTariffs(): List<TariffDto> = listOf(
            TariffDto(
                id = "esim-a",
                code = "ESIM_A",
                service_type = "esim",
                region_id = "mobile-freedom",
                name = mapOf("en" to "eSIM", "ru" to "eSIM"),
                region_name = mapOf(
                    "en" to "UK Number Only",
                    "ru" to "Только номер Великобритании"
                ),
                description = mapOf(
                    "en" to "Incoming SMS only, no traffic included",
                    "ru" to "Только входящие SMS, трафик не включен"
                ),
                price = 7.0,
                currency = "EUR",
                duration_days = 31,
                duration = mapOf("en" to "31 days", "ru" to "31 день"),
                null,
                active = true,
                sort_order = 1
            ),
            TariffDto(
                id = "esim-b",
                code = "ESIM_B",
                service_type = "esim",
                region_id = "mobile-freedom",
                name = mapOf("en" to "eSIM", "ru" to "eSIM"),
                region_name = mapOf(
                    "en" to "eSIM Uncensored",
                    "ru" to "eSIM без цензуры"
                ),
                description = mapOf(
                    "en" to "Mobile connectivity for uncensored internet access",
                    "ru" to "Мобильное подключение для доступа к интернету без цензуры"
                ),
                price = 30.0,
                currency = "EUR",
                duration_days = 31,
                duration = mapOf("en" to "31 days", "ru" to "31 день"),
                null,
                active = true,
                sort_order = 2
            )
        )
}
