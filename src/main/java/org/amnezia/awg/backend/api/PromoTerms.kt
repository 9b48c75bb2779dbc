package org.amnezia.awg.backend.api

// Условия промо-акции: вид и текст на английском и русском.
data class PromoTerms(
    val kind: String,
    val message_en: String?,
    val message_ru: String?,
)
