/*
 * Works out the user's country as an uppercase two-letter code and checks it against a fixed set
 * of restricted codes. detectCountry tries the SIM, then the telephony network, then a GeoIP API
 * call, stopping at the first usable value. localCountry does the same without the network step.
 * Each source turns failures and malformed values into null.
 */
package org.amnezia.awg.util.country

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.api.XTeleportClient

object CountryDetector {

    private val RESTRICTED_COUNTRIES = setOf("RU", "CN", "IR", "AE", "SA", "BY")

    /**
     * Null or blank input becomes null, which is never in the set, so the result is false.
     * Lowercase "ru" is uppercased to "RU" and yields true.
     */
    fun isRestrictedRegion(countryCode: String?): Boolean =
        countryCode?.takeIf { it.isNotBlank() }?.uppercase() in RESTRICTED_COUNTRIES

    fun getRestrictedCountries(): Set<String> = RESTRICTED_COUNTRIES

    /**
     * Runs on the IO dispatcher so the GeoIP request does not block the caller. It returns null
     * only when all three sources fail.
     */
    suspend fun detectCountry(context: Context): String? = withContext(Dispatchers.IO) {
        // when SIM is present, trust it (no extra network call).
        val simCountry = getSimCountry(context)
        if (simCountry != null) return@withContext simCountry

        val networkCountry = getNetworkCountry(context)
        if (networkCountry != null) return@withContext networkCountry

        // GeoIP is the fallback when no local signal is available.
        getGeoIpCountry()
    }

    /** First non-null local signal (SIM then telephony network), without blocking on GeoIP. */
    fun localCountry(context: Context): String? =
        getSimCountry(context) ?: getNetworkCountry(context)

    private fun getSimCountry(context: Context): String? {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // An empty or otherwise non-two-letter value becomes null, so detection falls through
            // to the next source.
            telephony.simCountryIso?.takeIf { it.length == 2 }?.uppercase(java.util.Locale.ROOT)
        } catch (e: Exception) {
            Log.w("CountryDetector", "Failed to get SIM country", e)
            null
        }
    }

    private fun getNetworkCountry(context: Context): String? {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephony.getNetworkCountryIso()?.takeIf { it.length == 2 }?.uppercase(java.util.Locale.ROOT)
        } catch (e: Exception) {
            Log.w("CountryDetector", "Failed to get network country", e)
            null
        }
    }

    /**
     * Any API or network failure is logged and becomes null.
     */
    private suspend fun getGeoIpCountry(): String? = try {
        val response = XTeleportClient.api.getGeoIp()
        response.countryCode?.takeIf { it.length == 2 }?.uppercase(Locale.ROOT)
    } catch (e: Exception) {
        Log.e("CountryDetector", "GeoIP detection failed", e)
        null
    }
}
