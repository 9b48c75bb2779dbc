/*
 * Holds a redemption result: an optional checkout URL and a message that may be null.
 */
package org.amnezia.awg.backend.api

data class VoucherRedeemResponse(
    val checkoutUrl: String? = null,
    val message: String?
)
