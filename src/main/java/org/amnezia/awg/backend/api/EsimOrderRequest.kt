/*
 * Order body for an eSim plan, giving the plan, delivery method and contact, plus optional
 * subscriber details and payment method.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

/**
 * The three subscriber properties are mapped to snake_case keys. Nullable fields default to null,
 * so callers may leave them out.
 */
data class EsimOrderRequest(
    val planId: String,
    val deliveryMethod: String,
    val contactDetails: String,
    @SerializedName("subscriber_first_name") val firstName: String? = null,
    @SerializedName("subscriber_last_name") val lastName: String? = null,
    @SerializedName("subscriber_country") val countries: String? = null,
    val paymentMethod: String? = null
)
