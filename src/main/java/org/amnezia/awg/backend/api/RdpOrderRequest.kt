package org.amnezia.awg.backend.api

// Запрос на заказ RDP-сервера.
data class RdpOrderRequest(
    val planId: String,
    val durationMonths: Int,
    val deliveryMethod: String,
    val contactDetails: String,
    val paymentMethod: String? = null,
)
