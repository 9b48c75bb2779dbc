/*
 * Success flag with a message and a checkoutUrl that both default to null.
 */
package org.amnezia.awg.backend.api

data class PurchaseTariffResponse(val success: Boolean, val message: String? = null, val checkoutUrl: String? = null)
