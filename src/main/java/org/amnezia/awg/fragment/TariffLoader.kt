/*
 * Refreshes tariffs through the shared cache and renders the result. On failure it renders the
 * cached list or, if that is null, the fallback list.
 */
package org.amnezia.awg.fragment

import android.util.Log
import android.view.View
import java.util.concurrent.CancellationException
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.util.XTeleportTariffCache

internal suspend fun BillingDialogFragment.loadTariffsAndRender(
    token: String,
    cachedTariffs: List<TariffDto>?,
    fragment: BillingDialogFragment,
    view: View
) {
    val tariffs = try {
        // An empty token sends null instead of a bare bearer header.
        XTeleportTariffCache.refresh(token.takeIf { it.isNotEmpty() }?.let { "Bearer $it" })
    } catch (e: CancellationException) {
        Log.i("BillingDialog", "Tariff load cancelled: ${e.message ?: "no reason"}")
        throw e
    } catch (e: Exception) {
        Log.e("BillingDialog", "Failed to fetch tariffs, using local fallback", e)
        cachedTariffs ?: fragment.getFallbackTariffs()
    }
    fragment.renderTariffs(tariffs, view, token)
}
