package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class ESimDetails(
    @SerializedName("id") val id: String,
    @SerializedName("user_service_id") val user_service_id: String,
    @SerializedName("activation_key") val activation_key: String? = null,
    @SerializedName("qr_code") val qr_code: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("config_content") val config_content: String? = null,
    @SerializedName("smdp") val smdp: String? = null,
    @SerializedName("activation_code") val activation_code: String? = null,
    @SerializedName("iccid") val iccid: String? = null,
    @SerializedName("phone_number") val phone_number: String? = null,
    @SerializedName("phone_number_country") val phone_number_country: String? = null,
    @SerializedName("country_of_activity") val country_of_activity: String? = null,
    @SerializedName("global") val global: Boolean? = null,
    @SerializedName("total_data") val total_data: String? = null,
    @SerializedName("current_used_data_for_period") val current_used_data_for_period: String? = null,
    @SerializedName("issued_at") val issued_at: String? = null
) {
    /**
     * Returns a single activation string, or null if none is available.
     *
     * Priority rules:
     *  1. `qr_code` – if the server sends a ready QR string use it directly.
     *  2. `smdp` + `activation_code` – compose the standard GSMA activation code.
     *  3. `activation_key` – fall back to the plain field.
     */
    val activationPayload: String? get() {
        // A qr_code that is blank after trimming falls through to the next rule instead of
        // returning an empty string.
        qr_code?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        // Both parts must be non-blank; one alone is never used.
        if (!smdp.isNullOrBlank() && !activation_code.isNullOrBlank()) {
            // \$ keeps literal dollar signs, e.g. smdp " X " and code "Y" give "LPA:1$X$Y".
            return "LPA:1\$${smdp.trim()}\$${activation_code.trim()}"
        }

        activation_key?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        // Reached only when all three sources are null or blank.
        return null
    }
}
