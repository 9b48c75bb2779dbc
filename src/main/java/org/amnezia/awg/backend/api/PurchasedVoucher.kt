package org.amnezia.awg.backend.api

// Купленный ваучер: id и вложенный ваучер с кодом.
data class PurchasedVoucher(val id: String, val voucher: OwnedVoucher?)
