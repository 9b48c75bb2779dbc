package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.RublePaymentRequest
import org.amnezia.awg.backend.api.XTeleportClient

object RublePayment {
    /** The server's ruble checkout link for amount (euros), or null when none was produced. */
    suspend fun createInvoiceUrl(amount: Double, userName: String): String? = runCatching {
        XTeleportClient.api.getRublePaymentCheckoutUrl(RublePaymentRequest(amount, userName))
    }.getOrNull()?.takeIf { it.success }?.checkout_url
}
