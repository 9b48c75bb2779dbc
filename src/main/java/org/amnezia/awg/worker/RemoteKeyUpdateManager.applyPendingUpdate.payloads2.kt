package org.amnezia.awg.worker

import android.content.Context
import kotlin.jvm.internal.Ref

/**
 * Sets urls and signature before downloading, so a failed download still leaves both pointing at
 * the fallback list.
 */
private fun loadFallbackPayloads(
    manager: RemoteKeyUpdateManager,
    context: Context,
    urls: Ref.ObjectRef<List<String>>,
    pendingSignature: Ref.ObjectRef<String?>
): List<RemoteKeyUpdateManager.RemoteKeyPayload> {
    val fallbackUrls = RemoteConfigSync.loadFallbackKeyUrls(context)
    urls.element = fallbackUrls
    pendingSignature.element = RemoteKeyPolicy.signature(fallbackUrls)
    return fallbackUrls.mapIndexed { index: Int, url: String -> manager.downloadPayload(context, index, url) }
}
