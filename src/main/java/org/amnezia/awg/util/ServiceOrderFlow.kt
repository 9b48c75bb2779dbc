/*
 * Takes a service purchase from the delivery contact through to payment. collectAndShow asks for a
 * delivery channel and contact in a dialog and hands valid input to show. show then offers four
 * payment routes: a card checkout opened in the browser, voucher activation through the billing
 * dialog, an order paid from the balance, or an order followed by a ruble card payment page. All
 * network calls run in the owner's lifecycleScope, and any failure ends in a toast.
 */
package org.amnezia.awg.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.StripeCheckoutSessionRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.fragment.BillingDialogFragment
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.stubs.rates.fetchEuroToRubles
import java.util.Locale

object ServiceOrderFlow {
    fun collectAndShow(owner: Fragment, token: String, tariff: TariffDto) {
        val context = owner.requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 8)
        }
        val channel = Spinner(context).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("Email", "Signal", "Telegram"),
            )
        }
        val contact = EditText(context).apply {
            hint = context.getString(R.string.service_delivery_contact)
            inputType = InputType.TYPE_CLASS_TEXT
            maxLines = 1
        }
        content.addView(channel)
        content.addView(contact)
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.service_delivery_title)
            .setView(content)
            .setPositiveButton(R.string.service_continue, null)
            .setNegativeButton(R.string.btn_cancel, null)
            .create()

        // The positive button gets its listener only after the dialog is shown, and replacing the
        // default listener keeps the dialog open while the input is invalid.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = contact.text.toString().trim()
                val method = listOf("email", "signal", "telegram")[channel.selectedItemPosition]
                // Only email contacts are checked against an address pattern, while Signal and
                // Telegram contacts just need to be non-blank.
                if (value.isBlank() || (method == "email" && !android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches())) {
                    contact.error = context.getString(R.string.esim_toast_contact_required)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // This path passes an empty completion callback.
                show(owner, token, tariff.id, tariff.price, method, value) {}
            }
        }
        dialog.show()
    }

    fun show(
        owner: Fragment,
        token: String,
        plan: String,
        price: Double,
        method: String,
        contact: String,
        completed: () -> Unit,
    ) {
        val context = owner.requireContext()
        val recipient = contact.trim()
        // The contact is checked again because show can be called directly: blank values, values
        // over 500 characters, line breaks and invalid email addresses are rejected before any
        // dialog opens.
        if (recipient.isBlank() || recipient.length > 500 || '\n' in recipient || (method == "email" && !android.util.Patterns.EMAIL_ADDRESS.matcher(recipient).matches())) {
            Toast.makeText(context, R.string.esim_toast_contact_required, Toast.LENGTH_LONG).show()

            return
        }
        // The indices matter: 0 is the card checkout, 1 is a voucher code, 2 is balance and 3 is a
        // Russian card, as the click handler below branches on them.
        val options = arrayOf(
            context.getString(R.string.service_pay_card),
            context.getString(R.string.service_activate_code),
            context.getString(R.string.service_pay_balance),
            context.getString(R.string.service_pay_russian),
        )
        AlertDialog.Builder(context)
            .setTitle(R.string.billing_checkout_choose_payment_method)
            .setItems(options) { _, which ->
                    if (which == 1) {
                        // A voucher opens the billing dialog in code-activation mode and makes no
                        // order call here.
                        BillingDialogFragment().apply {
                            arguments = Bundle().apply { putBoolean("activate_code", true) }
                        }.show(owner.parentFragment?.childFragmentManager
                            ?: owner.parentFragmentManager, "service-voucher")
                        return@setItems
                    }
                    owner.lifecycleScope.launch {
                        // Every failure below ends up in the toast, including failed check calls,
                        // so a check can stop the flow with its message.
                        try {
                            if (which == 0) {
                                val lang = if (Locale.getDefault().language == "ru") "ru" else "en"
                                // The profile is fetched only to supply the customer email for the
                                // checkout session.
                                val user = XTeleportClient.api.getProfile("Bearer $token")
                                // The plan id is sent as both the plan and the tariff code, and
                                // the delivery contact goes with the session.
                                val checkout = XTeleportClient.api.createStripeCheckoutSession(
                                    "Bearer $token",
                                    StripeCheckoutSessionRequest(
                                        planId = plan,
                                        tariffCode = plan,
                                        customerEmail = user.email,
                                        locale = lang,
                                        successUrl = "https://checkout-portal.example/$lang/checkout/success?session_id={CHECKOUT_SESSION_ID}",
                                        cancelUrl = "https://checkout-portal.example/$lang/checkout/cancel",
                                        deliveryRequired = true,
                                        deliveryMethod = method,
                                        contactDetails = recipient,
                                    ),
                                )
                                // If the server does not confirm the delivery details were saved,
                                // the browser is never opened.
                                check(checkout.deliverySaved == true) { context.getString(R.string.service_delivery_not_saved) }
                                // checkoutUrl is preferred, and url is used when it is null.
                                val url = checkout.checkoutUrl ?: checkout.url
                                val destination = Uri.parse(url)
                                // Only an https address with a host is opened; anything else fails
                                // the check and shows a toast.
                                check(destination.scheme == "https" && !destination.host.isNullOrBlank())
                                owner.startActivity(Intent(Intent.ACTION_VIEW, destination))
                                return@launch
                            }
                            val api = XTeleportClient.api
                            // Index 3 sends "russian_card" and index 2 sends "balance".
                            val paymentProvider = if (which == 3) "russian_card" else "balance"
                            // Plans starting with "esim" become eSIM orders, and the rest are RDP
                            // orders whose term comes from the suffix: "-y" gives 12 months, "-6m"
                            // gives 6, and anything else gives 1.
                            if (plan.startsWith("esim")) api.orderEsim("Bearer $token", EsimOrderRequest(plan, method, recipient, paymentMethod = paymentProvider))
                            else api.orderRdp("Bearer $token", RdpOrderRequest(plan,
                                if (plan.endsWith("-y")) 12 else if (plan.endsWith("-6m")) 6 else 1,
                                method, recipient, paymentProvider))
                            // completed runs once the order is accepted, even before a ruble
                            // payment.
                            completed()
                            if (which != 3) {
                                Toast.makeText(context, R.string.service_order_created, Toast.LENGTH_LONG).show(); return@launch
                            }
                            // The ruble payment needs the login name from a TunnelListFragment
                            // parent. Without one, the order already exists but the payment page
                            // fails with a toast.
                            val user = (owner.parentFragment as? TunnelListFragment)?.getUserName() ?: error("Login unavailable")
                            // The euro price is converted with a freshly fetched rate, and the
                            // product kind follows the same "esim" prefix test as the order.
                            val url = buildRussianPaymentUrl(user, calculateRubles(price, fetchEuroToRubles()), if (plan.startsWith("esim")) "esim" else "rdp")
                            owner.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            // The exception's message is shown when it has one, otherwise a
                            // generic ruble payment error.
                            Toast.makeText(context, e.message ?: context.getString(R.string.ruble_payment_error), Toast.LENGTH_LONG).show()
                        }
                    }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
