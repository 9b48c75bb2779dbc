package org.amnezia.awg.worker

import android.content.Context

import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession

private suspend fun downloadBackendPayloads(
    expectedReferences: List<String>,
    context: Context
): List<RemoteKeyUpdateManager.RemoteKeyPayload> {
    val token = XTeleportSession.manager.currentToken()
        ?: error("Authentication is required to download VPN keys")
    
    val keys = XTeleportClient.api.getVpnKeys("Bearer $token")
    // Keys without a backend reference are dropped. If two keys share a reference, toMap keeps the
    // last one.
    val byReference = keys.mapNotNull { key ->
        RemoteKeyUpdateManager.backendReference(key)?.let { reference -> reference to key }
    }.toMap()
    
    // The set comparison ignores order and duplicates. Any key added or removed on the server
    // aborts the update.
    if (byReference.keys != expectedReferences.toSet()) {
        throw IllegalArgumentException("Server VPN keys changed while the update was waiting. Check again.")
    } 
    
    // Keep the order of the expected references
    return expectedReferences.map { reference ->
        val key = checkNotNull(byReference[reference])
        RemoteKeyUpdateManager.payloadFromBackend(context, reference, key)
    }
}
