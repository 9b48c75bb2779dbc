package org.amnezia.awg.backend.api

// Ваучер: код и число его использований.
data class OwnedVoucher(val code: String, val used_count: Int)
