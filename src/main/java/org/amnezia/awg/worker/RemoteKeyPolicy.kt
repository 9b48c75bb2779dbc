/*
 * Decides whether a newly discovered list of remote URLs should prompt the user, by comparing its
 * SHA-256 fingerprint with the saved, pending and declined signatures.
 */
package org.amnezia.awg.worker

import java.security.MessageDigest

object RemoteKeyPolicy {
    fun signature(urls: List<String>, sourceVersion: String? = null): String {
        val raw = buildString {
            if (!sourceVersion.isNullOrBlank()) {
                appendLine("config-version:${sourceVersion.trim()}")
            }
            append(urls.joinToString("\n"))
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Each digest byte becomes two lowercase hex digits, giving 64 characters; URL order and
        // the trimmed version both change the result.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    fun shouldPrompt(
        discoveredUrls: List<String>,
        savedUrls: List<String>,
        pendingSignature: String?,
        declinedSignature: String?,
        sourceVersion: String? = null,
        savedSignature: String? = null,
    ): Boolean {
        if (discoveredUrls.isEmpty()) return false
        val discoveredSignature = signature(discoveredUrls, sourceVersion)
        val currentSignature = savedSignature ?: signature(savedUrls)
        if (discoveredSignature == currentSignature) return false
        // A prompt is due only for a new signature that is neither awaiting an answer nor
        // declined.
        return discoveredSignature != pendingSignature && discoveredSignature != declinedSignature
    }
}
