package org.amnezia.awg.backend.api

// Решение по заявке: всегда статус, плюс промокод и/или сообщение.
data class ReferralDecision(val status: String, val promo_code: String? = null, val message: String? = null)
