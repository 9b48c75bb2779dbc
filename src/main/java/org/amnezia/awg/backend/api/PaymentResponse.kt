/*
 * Success flag plus status and message strings, each null unless given.
 */
package org.amnezia.awg.backend.api

data class PaymentResponse(val success: Boolean, val status: String? = null, val message: String? = null)
