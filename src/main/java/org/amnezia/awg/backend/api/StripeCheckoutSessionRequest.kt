/*
 * Holds checkout request fields: plan, tariff and locale must be given, purchase type defaults to
 * "subscription", and the email, redirect URLs and delivery fields default to null.
 */
package org.amnezia.awg.backend.api

data class StripeCheckoutSessionRequest(
    val planId: String,
    val purchaseType: String = "subscription",
    val tariffCode: String,
    val customerEmail: String? = null,
    val locale: String,
    val successUrl: String? = null,
    val cancelUrl: String? = null,
    val deliveryRequired: Boolean? = null,
    val deliveryMethod: String? = null,
    val contactDetails: String? = null
)
