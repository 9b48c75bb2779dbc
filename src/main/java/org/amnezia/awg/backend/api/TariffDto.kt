package org.amnezia.awg.backend.api

/**
 * Localised maps are keyed by language code; a missing language falls back to English, then to any
 * entry.
 */
data class TariffDto(
    val id: String,
    val code: String,
    val service_type: String,
    val region_id: String,
    val name: Map<String, String>,
    val region_name: Map<String, String>,
    val description: Map<String, String>,
    val price: Double,
    val currency: String?,
    val duration_days: Int,
    val duration: Map<String, String>,
    val features: Map<String, String>?,
    val active: Boolean?,
    val sort_order: Int,
) {
    fun getLocalizedTitle(language: String): String = name.localized(language)

    fun getLocalizedDescription(language: String): String = description.localized(language)

    private fun Map<String, String>?.localized(language: String): String =
        this?.get(language) ?: this?.get("en") ?: this?.values?.firstOrNull().orEmpty()
}
