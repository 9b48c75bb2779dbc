package org.amnezia.awg.worker

import android.content.Context
import kotlin.jvm.internal.Ref

private fun loadFallbackPayloads(
    manager: RemoteKeyUpdateManager,
    context: Context,
    urls: Ref.ObjectRef<List<String>>,
    pendingSignature: Ref.ObjectRef<String?>
): List<RemoteKeyUpdateManager.RemoteKeyPayload> {
    val fallbackUrls = RemoteConfigSync.loadFallbackKeyUrls(context)
    urls.element = fallbackUrls
    pendingSignature.element = RemoteKeyPolicy.signature(fallbackUrls)
    // Downloads run in list order. If one throws, the later URLs are not fetched and nothing is
    // returned.
    return fallbackUrls.mapIndexed { index: Int, url: String -> manager.downloadPayload(context, index, url) }
}
