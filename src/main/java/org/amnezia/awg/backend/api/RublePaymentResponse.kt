/*
 * Success flag and a nullable checkout_url, neither with a default value.
 */
package org.amnezia.awg.backend.api

data class RublePaymentResponse(val success: Boolean, val checkout_url: String?)
