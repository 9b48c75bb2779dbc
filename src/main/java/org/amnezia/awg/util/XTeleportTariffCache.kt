package org.amnezia.awg.util

import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient

/**
 * Last tariff list the server returned in this process; refresh throws when the server fails and
 * leaves the cached list as it was.
 */
object XTeleportTariffCache {
    @Volatile
    var cached: List<TariffDto>? = null

    suspend fun refresh(authorization: String?): List<TariffDto> =
        XTeleportClient.api.getTariffs(authorization).also { cached = it }
}
