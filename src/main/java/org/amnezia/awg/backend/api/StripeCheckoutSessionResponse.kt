/*
 * Checkout session reply: id and url must be non-null, while checkoutUrl and deliverySaved may be
 * null.
 */
package org.amnezia.awg.backend.api

data class StripeCheckoutSessionResponse(
    val id: String,
    val url: String,
    val checkoutUrl: String? = null,
    val deliverySaved: Boolean? = null
)
