/*
 * Holds one user's account, premium, contact, wallet and referral data as an immutable value.
 */
package org.amnezia.awg.backend.api

/**
 * The trailing properties have defaults, so callers may omit them, and the counts still accept
 * null despite their 0 defaults.
 */
data class User(
    val id: String,
    val login: String,
    val email: String?,
    val is_premium: Boolean,
    val premium_expires_at: String?,
    val telegram_id: Long?,
    val telegram_nickname: String?,
    val whatsapp: String?,
    val usdt_trc20: String?,
    val sol_wallet: String?,
    val language: String?,
    val balance: Double? = null,
    val promo_code: String? = null,
    val referred_by: String? = null,
    val clicks_count: Int? = 0,
    val signups_count: Int? = 0,
    val accrued_amount: Double? = 0.0
)
