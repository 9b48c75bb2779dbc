/*
 * A Double amount, a currency string and a description that defaults to null.
 */
package org.amnezia.awg.backend.api

data class PaymentChargeRequest(val amount: Double, val currency: String, val description: String? = null)
