package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.XTeleportApi
import org.amnezia.awg.backend.api.XTeleportClient

/** The account API the XPN core service is checked against. */
object CoreApi {
    fun get(): XTeleportApi = XTeleportClient.api
}
