/*
 * Carries a voucher code to redeem, with checkout support on and promo confirmation off by
 * default.
 */
package org.amnezia.awg.backend.api

data class VoucherRedeemRequest(
    val code: String,
    val supports_subscription_checkout: Boolean = true,
    val confirm_promo: Boolean = false
)
