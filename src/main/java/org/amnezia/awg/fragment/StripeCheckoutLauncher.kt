/*
 * Starts a Stripe checkout for a tariff. It shows a localized toast, asks the backend for a
 * checkout session with success and cancel return addresses, and opens the returned page in a
 * browser. Any exception along the way is logged and reported in a toast instead of being thrown.
 */
package org.amnezia.awg.fragment

import android.net.Uri
import android.util.Log
import org.amnezia.awg.backend.api.TariffDto

internal suspend fun BillingDialogFragment.launchStripeCheckout(
    lang: String,
    fragment: BillingDialogFragment,
    tariff: TariffDto,
    purchaseType: String,
    emailToSend: String,
    localeToSend: String,
    token: String
) {
    try {
        // Tell the user that the checkout page is about to open
        android.widget.Toast.makeText(
            fragment.context,
            if (lang == "ru") "Перенаправление на страницу оплаты..." else "Redirecting to checkout page...",
            android.widget.Toast.LENGTH_SHORT
        ).show()

        // The tariff id fills two request fields. The success address keeps the session id
        // placeholder literal for Stripe to fill in, and it carries the purchase type and the
        // encoded plan.
        val request = org.amnezia.awg.backend.api.StripeCheckoutSessionRequest(
            tariff.id,
            purchaseType,
            tariff.id,
            emailToSend,
            localeToSend,
            "https://checkout-host.example/$localeToSend/checkout/success?session_id={CHECKOUT_SESSION_ID}&purchase_type=${purchaseType}&plan=${Uri.encode(tariff.id)}",
            "https://checkout-host.example/$localeToSend/checkout/cancel?plan=${Uri.encode(tariff.id)}"
        )
        val response = org.amnezia.awg.backend.api.XTeleportClient.api.createStripeCheckoutSession("Bearer $token", request)
        // Uses checkoutUrl, and falls back to url when checkoutUrl is null.
        val finalUrl = response.checkoutUrl ?: response.url

        // Open the checkout page in a browser
        fragment.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(finalUrl)))
    } catch (e: Exception) {
        Log.e("BillingDialog", "Failed to create Stripe session", e)
        // A missing exception message becomes empty text, so the toast shows only its prefix.
        android.widget.Toast.makeText(
            fragment.context,
            if (lang == "ru") "Ошибка создания сессии оплаты: ${e.message ?: ""}" else "Payment setup failed: ${e.message ?: ""}",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
