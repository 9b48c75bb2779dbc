/*
 * Fetches remote settings by trying an ordered list of endpoints, each with its own cached JSON
 * and ETag, and stores the censorship level and marquee text it finds. It then syncs VPN keys
 * through the authenticated key API. If that call fails with a network error or a retryable HTTP
 * status, it stages key URLs read from the settings mirrors instead. Each check runs under one
 * mutex on the IO dispatcher and records its outcome and retry flag through
 * RemoteKeyUpdateManager. All persisted state lives in the "remote_config" SharedPreferences.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import retrofit2.HttpException

object RemoteConfigSync {
    private const val TAG = "RemoteConfigSync"
    private const val PRIMARY_ENDPOINT = "https://settings.example/api/settings/config"
    private const val BOOTSTRAP_MIRROR = "https://mirror.example/bootstrap/"
    private const val SAVED_SETTINGS = "LAST_GOOD_SETTINGS_JSON"
    private const val SAVED_MIRRORS = "SAVED_SETTINGS_MIRRORS_JSON"

    /**
     * The call timeout caps each request as a whole at 5 seconds, so a stalled endpoint cannot
     * hold up the fallback loop longer than that.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()
    private val transport = SettingsMirrorTransport(client)

    private val gson = Gson()
    /**
     * Serializes checks so that concurrent callers cannot interleave preference writes or key
     * staging.
     */
    private val syncMutex = Mutex()
    /**
     * The TypeToken keeps the generic List<String> type so Gson can deserialize the saved mirror
     * list.
     */
    private val stringListType = object : TypeToken<List<String>>() {}.type

    /**
     * Fetch settings (including the marquee text) from the mirror transport and
     * the VPN keys from the backend's authenticated key API.
     */
    suspend fun check(
        context: Context,
        forceNetwork: Boolean = false,
    ): RemoteConfigCheckResult = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            try {
                // A failed settings fetch returns null rather than throwing, so key sync still
                // runs. Only non-null fields are written, and a null field keeps its previous
                // stored value.
                fetchRemoteSettings(prefs, forceNetwork)?.settings?.let { remoteSettings ->
                    val editor = prefs.edit()
                    remoteSettings.censorship_level?.let { newLevel ->
                        editor.putString("CENSORSHIP_LEVEL", newLevel)
                    }
                    remoteSettings.marquee_text?.let { marquee ->
                        editor.putString("MARQUEE_TEXT", marquee)
                    }
                    editor.apply()
                }

                val keysResult = try {
                    syncAuthenticatedVpnKeys(appContext, forceNetwork)
                } catch (error: Exception) {
                    // Errors that are not retryable, such as an HTTP 401, are rethrown to the
                    // outer catch, which turns them into Failed.
                    if (!canUseMirrorAfter(error)) throw error
                    Log.w(TAG, "Primary key API unavailable; loading settings mirrors")
                    stageMirrorKeys(appContext, forceNetwork)
                }

                when (keysResult) {
                    is RemoteConfigCheckResult.UpdateAvailable ->
                        keysResult

                    is RemoteConfigCheckResult.NoChanges -> {
                        // The retry flag is cleared only on NoChanges. UpdateAvailable leaves the
                        // flag unchanged.
                        RemoteKeyUpdateManager.setNeedsDownloadRetry(appContext, false)
                        keysResult
                    }

                    is RemoteConfigCheckResult.Unavailable,
                    is RemoteConfigCheckResult.Failed,
                    -> {
                        RemoteKeyUpdateManager.setNeedsDownloadRetry(appContext, true)
                        keysResult
                    }
                }
            } catch (error: Exception) {
                Log.e(TAG, "Remote configuration check failed", error)
                // The message is cut to 240 characters. When the exception has no message, its
                // simple class name is used instead.
                val message = error.message?.take(240) ?: error.javaClass.simpleName
                RemoteKeyUpdateManager.recordCheck(
                    appContext,
                    "FAILED",
                    message,
                )
                RemoteKeyUpdateManager.setNeedsDownloadRetry(appContext, true)
                RemoteConfigCheckResult.Failed(message)
            }
        }
    }

    internal suspend fun syncAuthenticatedVpnKeys(
        context: Context,
        forceInstall: Boolean,
    ): RemoteConfigCheckResult {
        // With no token, this returns Failed without any network call or recordCheck. check() then
        // sets the retry flag.
        val token = XTeleportSession.manager.currentToken()
            ?: return RemoteConfigCheckResult.Failed("Authentication is required to check VPN keys")
        val vpnKeys = XTeleportClient.api
            .getVpnKeys(token = "Bearer $token")
        // ignoreDeclined and forceInstall both receive the same force flag.
        RemoteKeyUpdateManager.publishPendingBackendUpdate(
            context = context,
            keys = vpnKeys,
            ignoreDeclined = forceInstall,
            forceInstall = forceInstall,
        )
        // The result comes from RemoteKeyUpdateManager's pending state, not from the fetched key
        // list itself.
        return stagedResult(context)
    }

    internal fun stageMirrorKeys(context: Context, forceInstall: Boolean): RemoteConfigCheckResult {
        val downloadUrls = loadFallbackKeyUrls(context)
        RemoteKeyUpdateManager.publishPendingUpdate(
            context = context,
            discoveredUrls = downloadUrls,
            ignoreDeclined = forceInstall,
            forceInstall = forceInstall,
        )
        return stagedResult(context)
    }

    /**
     * Records AVAILABLE with the pending count as text, for example "3", or records CURRENT with
     * no detail.
     */
    private fun stagedResult(context: Context): RemoteConfigCheckResult = if (RemoteKeyUpdateManager.hasPendingUpdate(context)) {
        val count = RemoteKeyUpdateManager.pendingUpdateCount(context)
        RemoteKeyUpdateManager.recordCheck(context, "AVAILABLE", count.toString())
        RemoteConfigCheckResult.UpdateAvailable(count)
    } else {
        RemoteKeyUpdateManager.recordCheck(context, "CURRENT", null)
        RemoteConfigCheckResult.NoChanges
    }

    internal fun loadFallbackKeyUrls(context: Context): List<String> {
        val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        // The callback saves each settings document under the endpoint it came from, which also
        // refreshes the saved mirror list.
        return transport.loadKeyUrls(endpoints(prefs)) { endpoint, document ->
            saveSettings(prefs, endpoint, document)
        }
    }

    /**
     * && binds tighter than ||, so any IOException, including a timeout, qualifies. For example, a
     * 503 or 429 returns true, while a 401 or 403 returns false.
     */
    internal fun canUseMirrorAfter(error: Exception): Boolean = error is IOException ||
        error is HttpException &&
        (error.code() == 404 || error.code() == 408 || error.code() == 429 || error.code() >= 500)

    // Primary endpoint first, then saved mirrors, then the bootstrap mirror, without duplicates.
    private fun endpoints(prefs: SharedPreferences): List<String> = (
        listOf(PRIMARY_ENDPOINT) +
            runCatching {
                // Missing or corrupt JSON yields an empty list. distinct() keeps first
                // occurrences, so a saved list [A, PRIMARY, BOOTSTRAP] becomes [PRIMARY, A,
                // BOOTSTRAP].
                gson.fromJson<List<String>>(prefs.getString(SAVED_MIRRORS, null), stringListType)
                    .orEmpty()
            }.getOrDefault(emptyList()) +
            BOOTSTRAP_MIRROR
        ).distinct()

    /**
     * Signs a single-element list and keeps 16 characters, giving each endpoint its own cache key
     * names.
     */
    private fun cacheSuffix(endpoint: String): String = RemoteKeyPolicy.signature(listOf(endpoint)).take(16)

    private fun saveSettings(
        prefs: SharedPreferences,
        endpoint: String,
        document: SettingsDocument,
    ) {
        // SAVED_SETTINGS holds the latest good document from any endpoint. The suffixed keys hold
        // per-endpoint copies used for conditional requests.
        val suffix = cacheSuffix(endpoint)
        prefs.edit()
            .putString(SAVED_SETTINGS, document.json)
            .putString("SETTINGS_JSON_$suffix", document.json)
            .putString("CONFIG_ETAG_$suffix", document.etag)
            .putString(
                SAVED_MIRRORS,
                gson.toJson(document.mirrors.filter { it != PRIMARY_ENDPOINT }),
            )
            .apply()
    }

    internal fun fetchRemoteSettings(
        prefs: SharedPreferences,
        forceNetwork: Boolean,
    ): SettingsDocument? {
        // The first endpoint that succeeds wins, and the remaining endpoints are not tried.
        for (endpoint in endpoints(prefs)) {
            try {
                val suffix = cacheSuffix(endpoint)
                val document = transport.fetch(
                    endpoint = endpoint,
                    cachedJson = if (forceNetwork) null else prefs.getString("SETTINGS_JSON_$suffix", null),
                    cachedETag = if (forceNetwork) null else prefs.getString("CONFIG_ETAG_$suffix", null),
                )
                saveSettings(prefs, endpoint, document)
                return document
            } catch (error: Exception) {
                Log.w(TAG, "Settings endpoint failed: $endpoint", error)
            }
        }
        // When every endpoint fails, the last good document is reparsed without being saved again.
        // The result is null if nothing was stored or parsing fails.
        val savedJson = prefs.getString(SAVED_SETTINGS, null) ?: return null
        return runCatching { transport.parse(savedJson) }.getOrNull()
    }
}
