/*
 * Caches Hysteria2 fallback profiles in one JSON file under the app's files directory, tagged with
 * a SHA-256 hex digest of the session token, so readers only get profiles cached for the same
 * token. refresh fetches profiles through the API under a mutex, skips the fetch when the snapshot
 * for that scope is recent, and writes the new snapshot atomically. available and alternatives
 * read the file without taking the lock. alternatives pairs each Xray configuration with unexpired
 * profiles whose host or match hosts equal the configuration's first server host.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession

/** Scope-bound on-disk cache of Hysteria2 fallback profiles. */
object HysteriaProfileStore {
    private data class Snapshot(
        val scope: String,
        val refreshedAt: Long,
        val profiles: List<HysteriaProfile>,
    )

    private val gson = Gson()

    private const val REQUEST_TIMEOUT_MS = 3_000L
    private val refreshInterval = TimeUnit.MINUTES.toMillis(15)
    private val lock = Mutex()
    /**
     * Captures the first `server:` value on a line, optionally written as a YAML list item, with
     * quotes stripped and stopping at a quote, whitespace or '#'; `  - server: "Host.EXAMPLE."`
     * captures Host.EXAMPLE.
     */
    private val endpoint = Regex(
        """(?m)^[ \t]*(?:-[ \t]+)?server:[ \t]*["']?([^"'\s#]+)""",
    )

    /**
     * `and 0xff` keeps negative bytes as two hex digits, so a scope is always 64 lowercase hex
     * characters.
     */
    fun scope(token: String?): String? {
        if (token == null) return null
        return MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun cache(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "hysteria2-fallback.json"))

    /**
     * A missing file, unreadable bytes or bad JSON all yield null, which callers treat as an empty
     * cache.
     */
    private fun load(context: Context): Snapshot? = runCatching {
        gson.fromJson(String(cache(context).readFully(), Charsets.UTF_8), Snapshot::class.java)
    }.getOrNull()

    fun clear(context: Context) = cache(context).delete()

    /** Unexpired cached profiles for the given scope, deduplicated by id. */
    fun available(context: Context, scope: String?): List<HysteriaProfile> {
        // Profile expiry is compared in seconds, while refreshedAt in the snapshot is stored in
        // milliseconds.
        val now = System.currentTimeMillis() / 1000
        return load(context)
            ?.takeIf { scope != null && it.scope == scope }
            ?.profiles
            .orEmpty()
            .filter { it.expiresAt > now && it.configuration.isNotBlank() }
            .distinctBy { it.id }
    }


    /** Refreshes the owner-scoped cache from the server unless it is still fresh. */
    suspend fun refresh(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        lock.withLock {
            val token = XTeleportSession.manager.currentToken() ?: return@withLock
            val ownerScope = scope(token) ?: return@withLock
            val last = load(context)
            if (last?.scope == ownerScope) {
                val age = System.currentTimeMillis() - last.refreshedAt
                // With force, only a snapshot written after this call started counts as fresh, for
                // example one written by a concurrent refresh that held the lock first; otherwise
                // the age must fall within 0 to 15 minutes, so a negative age from a clock change
                // triggers a refetch.
                val fresh = if (force) last.refreshedAt >= startedAt else age in 0 until refreshInterval
                if (fresh) return@withLock
            }
            // A timeout or any non-cancellation error gives null and leaves the existing cache
            // untouched; CancellationException is rethrown so coroutine cancellation still
            // propagates.
            val profiles = withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
                try {
                    XTeleportClient.api.getHysteriaProfiles("Bearer $token")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } ?: return@withLock
            // If the token changed during the request, the results are dropped rather than stored
            // under the previous token's scope.
            if (XTeleportSession.manager.currentToken() != token) return@withLock
            val file = cache(context)
            val target = runCatching { file.startWrite() }.getOrNull() ?: return@withLock
            try {
                target.write(
                    gson.toJson(Snapshot(ownerScope, System.currentTimeMillis(), profiles)).toByteArray(Charsets.UTF_8),
                )
                file.finishWrite(target)
            } catch (e: Exception) {
                // failWrite discards the partial write, so the previous snapshot stays readable.
                file.failWrite(target)
            }
        }
    }

    /** For each Xray configuration, the cached profiles matching its server host; each profile is used at most once. */
    fun alternatives(
        context: Context,
        scope: String?,
        xrayConfigurations: List<String>,
    ): List<List<HysteriaProfile>> {
        val profiles = load(context)
            ?.takeIf { scope != null && it.scope == scope }
            ?.profiles
            .orEmpty()
        return try {
            matchingAlternatives(profiles, xrayConfigurations, System.currentTimeMillis() / 1000)
        } catch (e: Throwable) {
            // A malformed cache must never make a user's primary profile unavailable.
            xrayConfigurations.map { emptyList() }
        }
    }

    internal fun matchingAlternatives(
        profiles: List<HysteriaProfile>,
        xrayConfigurations: List<String>,
        now: Long,
    ): List<List<HysteriaProfile>> {
        // The set is shared across configurations in order, so an earlier configuration claims a
        // profile first; if A and B both match p1, the result is [[p1], []].
        val usedIds = LinkedHashSet<String>()
        return xrayConfigurations.map { config ->
            matchingProfiles(profiles, config, now)
                .filter { usedIds.add(it.id) }
        }
    }

    internal fun matchingProfiles(
        profiles: List<HysteriaProfile>,
        xrayConfiguration: String,
        now: Long,
    ): List<HysteriaProfile> {
        // A configuration with no server line gets no alternatives.
        val host = endpoint.find(xrayConfiguration)
            ?.groupValues?.get(1)
            ?.normalizedHost()
            ?: return emptyList()
        return profiles.filter { profile ->
            profile.expiresAt > now &&
                profile.configuration.isNotBlank() &&
                (profile.host.normalizedHost() == host ||
                    profile.matchHosts.any { it.normalizedHost() == host })
        }.distinctBy { it.id }
    }

    /**
     * Makes "Host.EXAMPLE." and "host.example" compare equal.
     */
    private fun String.normalizedHost(): String =
        trim().trimEnd('.').lowercase()
}
