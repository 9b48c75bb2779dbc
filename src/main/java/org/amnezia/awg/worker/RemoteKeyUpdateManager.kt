/*
 * Tracks and installs remotely published VPN keys, keeping all of its state in the remote_config
 * shared preferences and the remote_keys directory. A check hands the key references it finds to
 * publishPendingUpdate, which stores them as a pending list with a signature and shows a
 * notification; the list is later applied or declined. applyPendingUpdate fetches the payloads
 * from the authenticated key API, a mirror list or plain HTTP URLs, and installPayloads turns T1
 * payloads into clientN tunnels and T2 payloads into configN.yaml files before passing the
 * resulting nodes to ConnectionOrchestrator. Each key gets a country from its name, a bundled
 * GeoIP database, its domain, or ZZ. applyMutex serialises every step that rewrites tunnels or
 * files.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.maxmind.db.Reader
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.amnezia.awg.Application
import org.amnezia.awg.backend.api.VpnKey
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.config.Config
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.orchestrator.ConnectionOrchestrator
import org.amnezia.awg.orchestrator.Node
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.util.EndpointKeyRotation
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.RemoteKeySlotPolicy

/**
 * A single shared instance; callers from different components read and write the same preference
 * keys and files through it.
 */
object RemoteKeyUpdateManager {
    /**
     * These strings are the stored preference names, so changing one makes values saved under the
     * old name unreachable.
     */
    const val AUTO_UPDATE_ENABLED = "AUTO_UPDATE_ENABLED"
    const val KEY_UPDATE_PENDING = "KEY_UPDATE_PENDING"
    const val MANUAL_UPDATE_ACTIVE = "MANUAL_UPDATE_ACTIVE"
    const val KEY_DOWNLOAD_NEEDS_RETRY = "KEY_DOWNLOAD_NEEDS_RETRY"
    const val PREFS_NAME = "remote_config"
    /**
     * Stored as the highest installed slot plus one, not as the number of keys, so a gap in the
     * slots still counts.
     */
    private const val INSTALLED_T1_COUNT = "INSTALLED_T1_COUNT"
    private const val INSTALLED_T2_COUNT = "INSTALLED_T2_COUNT"
    private const val INSTALLED_XRAY_ALIASES = "INSTALLED_XRAY_ALIASES"
    /**
     * Stored when no hint, GeoIP record or two-letter domain gives a country;
     * isIsoCountryCodeValue rejects it because it is not in the ISO list.
     */
    private const val UNKNOWN_COUNTRY = "ZZ"
    /**
     * Country per bundled slot, where the index is the slot; the sizes also set the minimum slot
     * counts, so seven T1 slots and six T2 slots are always reported.
     */
    private val bundledFastCountries = listOf("FR", "FR", "DE", "KZ", "ES", "ES", "US")
    private val bundledTotalCountries = listOf("KZ", "FR", "DE", "KZ", "US", "ES")

    // SHA-256 of an earlier config per slot; a tunnel that still holds exactly that config
    // is replaced with the packaged one.
    private val previousFastProfiles = mapOf(
        1 to "03f6f19f33de03ba92f719e46a28f6c43b6ad9bc636c2fbae160fd7573edc1b9"
    )
    /**
     * SAVED_* hold the URL list and signature last installed, PENDING_* the list waiting to be
     * applied or declined, and DECLINED_* the signature that was turned down; all of these feed
     * RemoteKeyPolicy.shouldPrompt.
     */
    private const val SAVED_KEY_URLS = "SAVED_KEY_URLS"
    private const val SAVED_KEY_SIGNATURE = "SAVED_KEY_SIGNATURE"
    private const val PENDING_KEY_URLS = "PENDING_KEY_URLS"
    private const val PENDING_KEY_SIGNATURE = "PENDING_KEY_SIGNATURE"
    private const val DECLINED_KEY_SIGNATURE = "DECLINED_KEY_SIGNATURE"
    /**
     * Marks a key reference as coming from the authenticated key API rather than an HTTP URL; for
     * example "client1.conf" at version "7" becomes this prefix followed by
     * "client1.conf?version=7".
     */
    private const val BACKEND_KEY_PREFIX = "xteleport-api://vpn-keys/"
    /**
     * Written by recordCheck and read back by status.
     */
    private const val LAST_CHECK_AT = "LAST_CHECK_AT"
    private const val LAST_CHECK_STATE = "LAST_CHECK_STATE"
    private const val LAST_CHECK_DETAIL = "LAST_CHECK_DETAIL"
    private const val LAST_UPDATE_AT = "LAST_UPDATE_AT"
    private const val LAST_INSTALLED_FILES = "LAST_INSTALLED_FILES"
    private const val LAST_INSTALLED_KEY_SLOTS = "LAST_INSTALLED_KEY_SLOTS"
    /**
     * Gson needs these explicit type tokens because generic list types are erased at runtime.
     */
    private val gson = Gson()
    private val stringListType = object : TypeToken<List<String>>() {}.type
    private val keySlotListType = object : TypeToken<List<RemoteKeySlot>>() {}.type
    /**
     * Shared by importBundledFastProfiles, applyPendingUpdate and migrateCountryMetadataIfNeeded
     * so that two installs never rewrite tunnels and files at the same time. The kotlinx Mutex is
     * not reentrant, so calling one of them from inside another would suspend forever.
     */
    private val applyMutex = Mutex()

    /**
     * Used only by downloadPayload; a stalled server fails a download after 6 seconds to connect
     * or 12 seconds between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * One fetched key. url is the HTTP URL or backend reference it came from and is what ends up
     * in SAVED_KEY_URLS and in each Node; countryCode is never null and is ZZ when unknown.
     */
    data class RemoteKeyPayload(
        val url: String,
        val filename: String,
        val type: NodeType,
        val content: String,
        val countryCode: String,
        val endpointHost: String?
    )

    /**
     * The counts come from the highest slot used, so slots 0 and 3 give a count of 4.
     */
    private data class InstallResult(
        val t1Count: Int,
        val t2Count: Int,
        val files: List<String>,
        val keySlots: List<RemoteKeySlot>
    )

    /**
     * True after a failed applyPendingUpdate; cleared by a successful apply or by publishing a new
     * pending list.
     */
    fun needsDownloadRetry(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DOWNLOAD_NEEDS_RETRY, false)

    fun setNeedsDownloadRetry(context: Context, retry: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DOWNLOAD_NEEDS_RETRY, retry)
            .apply()
    }

    /**
     * Returns true when the list was stored as pending, false when RemoteKeyPolicy sees no reason
     * to prompt. sourceVersion goes into both the policy check and the stored signature.
     */
    fun publishPendingUpdate(
        context: Context,
        discoveredUrls: List<String>,
        ignoreDeclined: Boolean = false,
        forceInstall: Boolean = false,
        sourceVersion: String? = null
    ): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUrls = prefs.getString(SAVED_KEY_URLS, null).readUrls()
        val savedSignature = prefs.getString(SAVED_KEY_SIGNATURE, null)
        val pendingSignature = prefs.getString(PENDING_KEY_SIGNATURE, null)
        // With ignoreDeclined an earlier decline is hidden from the policy, so the same list can
        // be offered again.
        val declinedSignature =
            if (ignoreDeclined) null else prefs.getString(DECLINED_KEY_SIGNATURE, null)
        // A non-empty list with forceInstall skips the policy entirely; an empty list or
        // forceInstall=false is always left to shouldPrompt.
        if ((discoveredUrls.isEmpty() || !forceInstall) && !RemoteKeyPolicy.shouldPrompt(
                discoveredUrls,
                savedUrls,
                pendingSignature,
                declinedSignature,
                sourceVersion,
                savedSignature
            )
        ) return false

        // Publishing also clears the retry flag and any earlier decline, so a later decline
        // records only this new signature.
        prefs.edit()
            .putString(PENDING_KEY_URLS, gson.toJson(discoveredUrls))
            .putString(PENDING_KEY_SIGNATURE, RemoteKeyPolicy.signature(discoveredUrls, sourceVersion))
            .putBoolean(KEY_UPDATE_PENDING, true)
            .putBoolean(KEY_DOWNLOAD_NEEDS_RETRY, false)
            .remove(DECLINED_KEY_SIGNATURE)
            .apply()
        // No system notification is shown while MANUAL_UPDATE_ACTIVE is set.
        if (!isManualUpdateActive(context)) {
            NotificationHelper.showSystemNotification(context, "KEY_UPDATE_AVAILABLE")
        }
        return true
    }

    /**
     * Converts server keys into sorted backend references and tags them with the fixed source
     * "backend-vpn-keys", which backendSignatureForTest uses as well.
     */
    fun publishPendingBackendUpdate(
        context: Context,
        keys: List<VpnKey>,
        ignoreDeclined: Boolean = false,
        forceInstall: Boolean = false
    ) = publishPendingUpdate(
        context,
        backendReferences(keys),
        ignoreDeclined,
        forceInstall,
        "backend-vpn-keys"
    )

    /**
     * Defaults to enabled when the preference was never written.
     */
    fun isAutomaticUpdateEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(AUTO_UPDATE_ENABLED, true)

    fun setAutomaticUpdateEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AUTO_UPDATE_ENABLED, enabled)
            .apply()
    }

    fun isManualUpdateActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(MANUAL_UPDATE_ACTIVE, false)

    fun setManualUpdateActive(context: Context, active: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(MANUAL_UPDATE_ACTIVE, active)
            .apply()
    }

    fun hasPendingUpdate(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_UPDATE_PENDING, false)

    /**
     * Zero when nothing is pending or the stored JSON cannot be read.
     */
    fun pendingUpdateCount(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PENDING_KEY_URLS, null)
            .readUrls()
            .size

    fun pendingUpdateSignature(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PENDING_KEY_SIGNATURE, null)

    /**
     * Never below the bundled slot count; an installed count of 3 reports 7 and a count of 10
     * reports 10.
     */
    fun availableT1SlotCount(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(INSTALLED_T1_COUNT, 0)
            .coerceAtLeast(bundledFastCountries.size)

    fun availableT2SlotCount(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(INSTALLED_T2_COUNT, 0)
            .coerceAtLeast(bundledTotalCountries.size)

    /**
     * For each bundled slot, creates clientN from the asset clientN.conf when the tunnel is
     * missing. An existing tunnel is replaced only when no remote key owns that slot and its
     * current config hashes to the earlier config recorded in previousFastProfiles.
     */
    suspend fun importBundledFastProfiles(context: Context, tunnelManager: TunnelManager) {
        applyMutex.withLock {
            val existing = tunnelManager.getTunnels()
            val slots = installedKeySlots(context).filter { it.type == NodeType.T1.value }
            val legacyCount = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(INSTALLED_T1_COUNT, 0)
            bundledFastCountries.indices.forEach { index ->
                val tunnelName = "client${index + 1}"
                val current = existing[tunnelName]
                if (current != null) {
                    // Without stored slot metadata, INSTALLED_T1_COUNT stands in for it: with a
                    // count of 3, indices 0 to 2 count as owned by remote keys.
                    val alreadyAssigned = if (slots.isEmpty()) index < legacyCount else slots.any { it.slot == index }
                    if (alreadyAssigned) return@forEach
                    // Only indexes listed in previousFastProfiles can be replaced, so index 1
                    // (client2) is the only candidate and every other existing tunnel is left
                    // alone.
                    val previousHash = previousFastProfiles[index] ?: return@forEach
                    // The digest covers the awg-quick text rendered from the tunnel's parsed
                    // config, written as lowercase hex to match the stored value.
                    val hash = MessageDigest.getInstance("SHA-256")
                        .digest(current.getConfigAsync().toAwgQuickString().toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }
                    if (hash != previousHash) return@forEach
                }
                // The asset name follows the tunnel name, so index 2 reads client3.conf; a missing
                // or unparsable asset throws out of the function, and withLock still releases the
                // mutex.
                val config = context.assets.open("$tunnelName.conf").use(Config::parse)
                if (current == null) tunnelManager.create(tunnelName, config) else current.setConfigAsync(config)
            }
        }
    }

    /**
     * When a signature is pending it becomes the declined one; when none is pending the earlier
     * decline stays. Either way the pending list is cleared.
     */
    fun declinePendingUpdate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val signature = prefs.getString(PENDING_KEY_SIGNATURE, null)
        prefs.edit()
            .apply { if (signature != null) putString(DECLINED_KEY_SIGNATURE, signature) }
            .remove(PENDING_KEY_URLS)
            .remove(PENDING_KEY_SIGNATURE)
            .putBoolean(KEY_UPDATE_PENDING, false)
            .apply()
    }

    /**
     * Returns the number of installed files, or the failure that stopped the update; every
     * failure, including install errors, sets the retry flag.
     */
    suspend fun applyPendingUpdate(context: Context): Result<Int> {
        applyMutex.withLock {
            val result = runCatching {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val urls = prefs.getString(PENDING_KEY_URLS, null).readUrls()
                // Thrown inside runCatching, so an empty pending list comes back as a failed
                // Result and still sets the retry flag.
                if (urls.isEmpty()) throw IllegalArgumentException("No pending key update")
                // A list stored without a signature falls back to a signature computed with no
                // source version.
                val pendingSignature = prefs.getString(PENDING_KEY_SIGNATURE, null)
                    ?: RemoteKeyPolicy.signature(urls)
                // all() on an empty list would be true, but the check above has already rejected
                // an empty list. API errors switch to the mirror only when
                // RemoteConfigSync.canUseMirrorAfter accepts the error; otherwise the error is
                // rethrown.
                val payloads = if (urls.all { it.isBackendReference() }) {
                    try {
                        downloadBackendPayloads(context, urls)
                    } catch (error: Exception) {
                        if (!RemoteConfigSync.canUseMirrorAfter(error)) throw error
                        withContext(Dispatchers.IO) { downloadMirrorPayloads(urls, context, pendingSignature) }
                    }
                } else {
                    // A list that mixes backend references with HTTP URLs fails here with
                    // IllegalArgumentException.
                    require(urls.none { it.isBackendReference() }) { "Mixed key update sources are not supported" }
                    withContext(Dispatchers.IO) { downloadPayloads(urls, context, pendingSignature) }
                }
                val installed = installPayloads(context, payloads)
                // After the mirror fallback the mirror URLs, not the pending backend references, are
                // what got installed and what later checks compare against.
                val installedUrls = payloads.map(RemoteKeyPayload::url)
                prefs.edit()
                    .putString(SAVED_KEY_URLS, gson.toJson(installedUrls))
                    .putString(SAVED_KEY_SIGNATURE, if (installedUrls == urls) pendingSignature else RemoteKeyPolicy.signature(installedUrls))
                    .remove(PENDING_KEY_URLS)
                    .remove(PENDING_KEY_SIGNATURE)
                    .remove(DECLINED_KEY_SIGNATURE)
                    .putBoolean(KEY_UPDATE_PENDING, false)
                    .putInt("NODE_COUNT", installed.files.size)
                    .putLong(LAST_UPDATE_AT, System.currentTimeMillis())
                    .putInt(INSTALLED_T1_COUNT, installed.t1Count)
                    .putInt(INSTALLED_T2_COUNT, installed.t2Count)
                    .putString(LAST_INSTALLED_FILES, gson.toJson(installed.files))
                    .putString(LAST_INSTALLED_KEY_SLOTS, gson.toJson(installed.keySlots))
                    .apply()
                setNeedsDownloadRetry(context, false)
                NotificationHelper.showSystemNotification(context, "KEY_RENEWAL")
                installed.files.size
            }
            // Failures are returned rather than thrown; the flag lets needsDownloadRetry report
            // them later.
            if (result.isFailure) setNeedsDownloadRetry(context, true)
            return result
        }
    }

    /**
     * Runs only when no slot metadata is stored and the saved list holds backend references. It
     * downloads and installs those keys again to record slots and countries, returning true when
     * that happened. The saved URL list itself is left unchanged.
     */
    suspend fun migrateCountryMetadataIfNeeded(context: Context): Result<Boolean> = applyMutex.withLock { runCatching {
        if (installedKeySlots(context).isNotEmpty()) return@runCatching false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val urls = prefs.getString(SAVED_KEY_URLS, null).readUrls()
        // loadBackendPayloads compares the server keys with the whole saved list, so a list that
        // also holds HTTP URLs, or keys that changed on the server, ends as a failed Result.
        if (!urls.any { it.isBackendReference() }) return@runCatching false
        val payloads = downloadBackendPayloads(context, urls)
        val installed = installPayloads(context, payloads)
        prefs.edit()
            .putInt(INSTALLED_T1_COUNT, installed.t1Count)
            .putInt(INSTALLED_T2_COUNT, installed.t2Count)
            .putString(LAST_INSTALLED_FILES, gson.toJson(installed.files))
            .putString(LAST_INSTALLED_KEY_SLOTS, gson.toJson(installed.keySlots))
            .apply()
        true
    } }

    /**
     * Makes a blocking OkHttp call, so it must run off the main thread; the callers wrap it in
     * Dispatchers.IO. index only names a file when the URL has no usable last segment.
     */
    internal fun downloadPayload(
        context: Context,
        index: Int,
        url: String
    ): RemoteKeyPayload {
        val request = Request.Builder().url(url).get().build()
        val body = client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IllegalArgumentException("Key download failed: HTTP ${it.code}")
            // A missing body becomes an empty string and is rejected as empty below.
            it.body?.string().orEmpty()
        }
        if (body.isBlank()) throw IllegalArgumentException("Downloaded key is empty")
        // For example ".../keys/client2.conf" gives "client2.conf", and a URL with no path gives
        // "remote-key-1" for index 0.
        val filename = Uri.parse(url).lastPathSegment?.substringBefore('?').orEmpty()
            .ifBlank { "remote-key-${index + 1}" }
        require(SettingsMirrorTransport.isConfiguration(filename, body)) {
            "The server response is not a VPN configuration"
        }
        val type = detectType(filename, body)
        // Parsed only to reject a malformed T1 config; the result is discarded and a parse error
        // aborts the whole download list.
        if (type == NodeType.T1) Config.parse(body.byteInputStream())
        val endpointHost = extractEndpointHost(body)
        return RemoteKeyPayload(
            url = url,
            filename = filename,
            type = type,
            content = body,
            countryCode = detectCountryCode(context, filename, endpointHost),
            endpointHost = endpointHost
        )
    }

    /**
     * Moves the API call and the parsing onto the IO dispatcher.
     */
    private suspend fun downloadBackendPayloads(
        context: Context,
        expectedReferences: List<String>
    ): List<RemoteKeyPayload> =
        withContext(Dispatchers.IO) { loadBackendPayloads(expectedReferences, context) }

    /**
     * Unlike downloadPayload, this does not call SettingsMirrorTransport.isConfiguration; instead
     * the filename must pass backendFilename, otherwise error() throws IllegalStateException.
     */
    internal fun payloadFromBackend(
        context: Context,
        reference: String,
        key: VpnKey
    ): RemoteKeyPayload {
        val filename = backendFilename(key) ?: error("VPN key has an unsupported filename")
        val body = key.content
        if (body.isBlank()) throw IllegalArgumentException("Downloaded key is empty")
        val type = detectType(filename, body)
        if (type == NodeType.T1) Config.parse(body.byteInputStream())
        val endpointHost = extractEndpointHost(body)
        return RemoteKeyPayload(reference, filename, type, body, detectCountryCode(context, filename, endpointHost), endpointHost)
    }

    /**
     * Keys with an unaccepted filename are dropped, and sorting makes the list, and so its
     * signature, independent of the order the server returns keys in.
     */
    private fun backendReferences(keys: List<VpnKey>): List<String> =
        keys.mapNotNull(::backendReference).distinct().sorted()

    internal fun pendingBackendReferenceCountForTest(keys: List<VpnKey>): Int =
        backendReferences(keys).size

    internal fun backendSignatureForTest(keys: List<VpnKey>): String =
        RemoteKeyPolicy.signature(backendReferences(keys), "backend-vpn-keys")

    /**
     * The version is the first non-blank value among version, modified_unix and etag, falling back
     * to a signature of the content, so any change on the server changes the reference.
     */
    internal fun backendReference(key: VpnKey): String? {
        val filename = backendFilename(key) ?: return null
        val version = key.version?.trim()?.takeIf(String::isNotEmpty)
            ?: key.modified_unix?.trim()?.takeIf(String::isNotEmpty)
            ?: key.etag?.trim()?.takeIf(String::isNotEmpty)
            ?: RemoteKeyPolicy.signature(listOf(key.content))
        return "$BACKEND_KEY_PREFIX$filename?version=$version"
    }

    private fun backendFilename(key: VpnKey): String? {
        // Uses filename, or else name followed by type. The path is cut off and the rest is
        // trimmed and lowercased, then it must look like configN or clientN ending in .conf, .yml
        // or .yaml: "Client3.conf" becomes "client3.conf" and is accepted, while "client.conf" is
        // rejected for having no digits.
        val filename = (key.filename ?: key.name + key.type).substringAfterLast('/').trim().lowercase()
        return filename.takeIf {
            Regex("""^(?:config|client)\d+\.(?:conf|ya?ml)$""").matches(it)
        }
    }

    private fun String.isBackendReference() = startsWith(BACKEND_KEY_PREFIX)

    private fun extractEndpointHost(content: String): String? {
        Regex("""(?im)^\s*Endpoint\s*=\s*\[?((?<=\[)[^\]\s]+|[^\]\s:]+)]?:\d+""")
            .find(content)?.groupValues?.getOrNull(1)?.trim()?.let { return it }
        Regex("""(?im)^\s*(?:server|address)\s*:\s*['"]?([^'"\s#]+)""")
            .find(content)?.groupValues?.getOrNull(1)?.trim()
            ?.removeSurrounding("[", "]")?.let { return it }
        return Regex("""(?i)"(?:server|address)"\s*:\s*"([^"]+)"""")
            .find(content)?.groupValues?.getOrNull(1)?.trim()
    }

    /**
     * Tries a name hint in the filename, then in the host, then a GeoIP lookup of the resolved
     * address, then the domain. "fr-1.example.net" gives FR from the hint. "vpn.example.de" with
     * no GeoIP answer gives DE. When DNS resolution fails the domain is used at once.
     * InetAddress.getByName can block on DNS.
     */
    private fun detectCountryCode(context: Context, filename: String, endpointHost: String?): String {
        countryHint(filename)?.let { return it }
        countryHint(endpointHost.orEmpty())?.let { return it }
        val host = endpointHost?.takeIf(String::isNotBlank) ?: return UNKNOWN_COUNTRY
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
            ?: return countryFromTopLevelDomain(host) ?: UNKNOWN_COUNTRY
        return lookupLocalCountry(context, address)
            ?: countryFromTopLevelDomain(host)
            ?: UNKNOWN_COUNTRY
    }

    /**
     * Reads the record for the address first as a list and takes its first entry that is an ISO
     * country code; otherwise it reads the record as a single string. Any Throwable yields null.
     */
    private fun lookupLocalCountry(context: Context, address: InetAddress): String? = try {
        val database = File(context.cacheDir, "xteleport-geoip.metadb")
        // The asset is copied into the cache once and reused while the file there is non-empty.
        // The copy is written beside it and renamed when complete, so no partial file is reused.
        if (!database.isFile || database.length() == 0L) {
            val partial = File(context.cacheDir, "xteleport-geoip.metadb.part")
            context.assets.open("geoip.metadb").use { input ->
                partial.outputStream().use(input::copyTo)
            }
            partial.renameTo(database)
        }
        Reader(database).use { reader ->
            val candidates = runCatching { reader.get(address, MutableList::class.java) }
                .getOrNull()
                ?.asSequence()
                ?.mapNotNull { it?.toString()?.uppercase() }
            candidates?.selectIsoCountry() ?: runCatching { reader.get(address, String::class.java) }
                .getOrNull()
                ?.uppercase()
                ?.takeIf(::isIsoCountryCodeValue)
        }
    } catch (e: Throwable) {
        // Without a readable GeoIP database the caller falls back to the hostname.
        null
    }

    /**
     * A token counts only when no letter touches it on either side, and the first match in the
     * order AZ, FR, US, KZ, RU wins. "paris_01" gives FR and "united_states" gives US through the
     * underscore rewrite, while "frankfurt" matches nothing.
     */
    private fun countryHint(value: String): String? {
        val normalized = value.lowercase().replace("_", "-")
        return when {
            Regex("""(^|[^a-z])(azerbaijan|baku|az)([^a-z]|$)""").containsMatchIn(normalized) -> "AZ"
            Regex("""(^|[^a-z])(france|paris|fr)([^a-z]|$)""").containsMatchIn(normalized) -> "FR"
            Regex("""(^|[^a-z])(usa|united-states|america|new-york|us)([^a-z]|$)""").containsMatchIn(normalized) -> "US"
            Regex("""(^|[^a-z])(kazakhstan|almaty|astana|kz)([^a-z]|$)""").containsMatchIn(normalized) -> "KZ"
            Regex("""(^|[^a-z])(russia|moscow|ru)([^a-z]|$)""").containsMatchIn(normalized) -> "RU"
            else -> null
        }
    }

    private fun countryFromTopLevelDomain(host: String): String? =
        host.substringAfterLast('.', "").uppercase().takeIf { it.length == 2 && it.all { c -> c.isLetter() } }

    /**
     * Selects which payloads to deploy, writes T1 payloads as tunnels and T2 payloads as files in
     * numbered slots, deletes tunnels and files they supersede, and publishes the nodes. T1
     * content is normalized through a Config round trip so that formatting alone never counts as a
     * change.
     */
    private suspend fun installPayloads(context: Context, payloads: List<RemoteKeyPayload>): InstallResult {
        // Canonical content of a payload, used to compare it with installed keys.
        fun normalized(payload: RemoteKeyPayload): String {
            val canonical = if (payload.type == NodeType.T1) {
                Config.parse(payload.content.byteInputStream()).toAwgQuickString()
            } else {
                payload.content
            }
            return canonical.trim()
        }

        val manager = Application.tunnelManager
        val existingTunnels = manager.getTunnels().toList()
        val existingT1 = normalizedExistingT1Contents(existingTunnels)
        val existingT2 = normalizedExistingT2Contents(File(context.filesDir, "remote_keys"))
        // Existing contents are keyed "type:host" with a lowercased host, the same form the key
        // lambda gives a payload that has a host; a payload without a host is keyed by its
        // filename instead.
        val deployed = EndpointKeyRotation.select(
            payloads,
            existingT1 + existingT2,
            { payload -> "${payload.type.value}:${payload.endpointHost?.lowercase() ?: payload.filename}" },
            ::normalized
        )
        // Payloads whose names differ only in case keep just the last one (associateBy), so
        // "Client1.conf" and "client1.conf" install once.
        val t1 = deployed
            .filter { it.type == NodeType.T1 }
            .associateBy { it.filename.lowercase() }
            .values
            .sortedBy { it.filename }
        val t2 = deployed
            .filter { it.type == NodeType.T2 }
            .associateBy { it.filename.lowercase() }
            .values
            .sortedBy { it.filename }
        // Slots come back in the same order as the filenames and are zero-based: slot n becomes
        // clientn+1 or confign+1.yaml.
        val t1Slots = RemoteKeySlotPolicy.assign(t1.map(RemoteKeyPayload::filename))
        val t2Slots = RemoteKeySlotPolicy.assign(t2.map(RemoteKeyPayload::filename))
        val nodes = mutableListOf<Node>()
        if (t1.isNotEmpty()) {
            // Read again because the snapshot above is also used for cleanup below.
            val existing = Application.tunnelManager.getTunnels()
            t1.forEachIndexed { index, payload ->
                val name = "client${t1Slots[index] + 1}"
                val config = payload.content.byteInputStream().use(Config::parse)
                val current = existing[name]
                if (current == null) manager.create(name, config)
                else current.setConfigAsync(config)
                nodes.add(Node(payload.url, name, NodeType.T1, payload.content, payload.countryCode))
            }
        }

        // An older tunnel under a different name is deleted when its endpoint host matches a newly
        // installed T1 host; for example client5 pointing at a host now served by client2. Tunnels
        // whose config cannot be read are kept.
        val installedT1Names = t1Slots.map { "client${it + 1}" }.toSet()
        val installedT1Hosts = t1.mapNotNull { it.endpointHost?.lowercase() }.toSet()
        existingTunnels.forEach { tunnel ->
            if (tunnel.tunnelName in installedT1Names) return@forEach
            val hostname = runCatching { tunnel.getConfigAsync().toAwgQuickString() }
                .getOrNull()
                ?.let(::extractEndpointHost)
                ?.lowercase()
            if (hostname != null && hostname in installedT1Hosts) manager.delete(tunnel)
        }

        // T2 payloads always get a .yaml name in their slot, whatever their original extension
        // was.
        val targetDirectory = File(context.filesDir, "remote_keys").apply { mkdirs() }
        val installedXrayAliases = LinkedHashSet<String>()
        withContext(Dispatchers.IO) {
            t2.forEachIndexed { index, payload ->
                val filename = "config${t2Slots[index] + 1}.yaml"
                val target = File(targetDirectory, filename)
                // Both sides are trimmed, so only a real content change triggers a rewrite.
                if (!target.exists() || target.readText().trim() != normalized(payload)) {
                    atomicWrite(target, payload.content)
                }
                nodes.add(Node(payload.url, filename, NodeType.T2, payload.content, payload.countryCode))
                installedXrayAliases += target.name
            }
            // Files under other names in this directory are stale profiles and are removed.
            targetDirectory.listFiles().orEmpty()
                .filter { it.isFile && it.name !in installedXrayAliases }
                .forEach { stale ->
                    if (!stale.delete()) error("Cannot remove stale remote profile ${stale.name}")
                }
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(INSTALLED_XRAY_ALIASES, installedXrayAliases)
            .apply()
        // The node list holds T1 entries first, then T2, each in filename order.
        ConnectionOrchestrator.getInstance(context).setNodes(nodes)
        // Slots [0, 2, 5] give a count of 6, and no slots give 0.
        return InstallResult(
            t1Count = (t1Slots.maxOrNull() ?: -1) + 1,
            t2Count = (t2Slots.maxOrNull() ?: -1) + 1,
            files = (t1 + t2).map(RemoteKeyPayload::filename),
            keySlots = t1.mapIndexed { index, payload ->
                RemoteKeySlot(NodeType.T1.value, t1Slots[index], payload.countryCode, payload.endpointHost)
            } + t2.mapIndexed { index, payload ->
                RemoteKeySlot(NodeType.T2.value, t2Slots[index], payload.countryCode, payload.endpointHost)
            }
        )
    }

    /**
     * Maps "T1value:host" to the trimmed awg-quick text of every tunnel using that host; tunnels
     * with no readable config or no Endpoint line are skipped.
     */
    private suspend fun normalizedExistingT1Contents(tunnels: Collection<ObservableTunnel>): Map<String, Set<String>> {
        val contents = LinkedHashMap<String, MutableSet<String>>()
        tunnels.forEach { tunnel ->
            val config = runCatching { tunnel.getConfigAsync().toAwgQuickString() }
                .getOrNull() ?: return@forEach
            val host = extractEndpointHost(config)?.lowercase() ?: return@forEach
            contents.getOrPut(NodeType.T1.value + ":" + host) { LinkedHashSet() }.add(config.trim())
        }
        return contents
    }

    /**
     * Reads every file in the directory, whatever its extension, and skips files without a
     * recognizable host.
     */
    private fun normalizedExistingT2Contents(directory: File): Map<String, Set<String>> {
        val contents = LinkedHashMap<String, MutableSet<String>>()
        directory.listFiles().orEmpty()
            .filter(File::isFile)
            .forEach { file ->
                val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
                val host = extractEndpointHost(text)?.lowercase() ?: return@forEach
                contents.getOrPut(NodeType.T2.value + ":" + host) { LinkedHashSet() }.add(text.trim())
            }
        return contents
    }

    /**
     * Writes name.tmp, deletes the target, then renames. On failure the temporary file is removed
     * and IllegalStateException is thrown; a failed rename leaves the target already deleted.
     */
    private fun atomicWrite(target: File, content: String) {
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(content)
        if (target.exists() && !target.delete()) {
            temporary.delete()
            error("Cannot replace ${target.name}")
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            error("Cannot install ${target.name}")
        }
    }

    /**
     * Needs a session token, otherwise it fails before any request. The fetched keys must match
     * the pending references exactly.
     */
    private suspend fun loadBackendPayloads(
        expectedReferences: List<String>,
        context: Context
    ): List<RemoteKeyPayload> {
        val token = XTeleportSession.manager.currentToken()
            ?: error("Authentication is required to download VPN keys")

        val keys = XTeleportClient.api.getVpnKeys("Bearer $token")
        val byReference = keys.mapNotNull { key ->
            backendReference(key)?.let { reference -> reference to key }
        }.toMap()

        // Compared as sets: a key added, removed or given a new version makes the references
        // differ, for example client1.conf moving from version 7 to version 8, so the pending list
        // no longer matches and has to be checked again.
        if (byReference.keys != expectedReferences.toSet()) {
            throw IllegalArgumentException("Server VPN keys changed while the update was waiting. Check again.")
        }

        // Keep the order of the expected references
        return expectedReferences.map { reference ->
            val key = checkNotNull(byReference[reference])
            payloadFromBackend(context, reference, key)
        }
    }

    /**
     * The mirror key list replaces the pending backend references. Downloads run in list order. If
     * one throws, the later URLs are not fetched and nothing is returned.
     */
    private fun downloadMirrorPayloads(urls: List<String>, context: Context, signature: String): List<RemoteKeyPayload> =
        downloadPayloads(RemoteConfigSync.loadFallbackKeyUrls(context), context, signature)

    /**
     * Downloads one after another in list order; the first exception aborts the list and nothing
     * is returned.
     */
    private fun downloadPayloads(urls: List<String>, context: Context, signature: String): List<RemoteKeyPayload> =
        urls.mapIndexed { index, url -> downloadPayload(context, index, url) }

    /**
     * Takes the first value that is an ISO country code and skips any other values in the record.
     */
    private fun Sequence<String>.selectIsoCountry(): String? = firstOrNull(::isIsoCountryCodeValue)

    /**
     * Needs two uppercase letters listed in Locale.getISOCountries, so "fr" and "ZZ" are both
     * rejected.
     */
    private fun isIsoCountryCodeValue(value: String): Boolean =
        value.length == 2 && value.all { it in 'A'..'Z' } && value in Locale.getISOCountries()

    /**
     * Checks with forceNetwork and installs whatever the check leaves pending. True when keys were
     * installed; a failed install throws.
     */
    suspend fun updateNow(context: Context): Boolean {
        val result = RemoteConfigSync.check(context, forceNetwork = true)
        // Every result other than UpdateAvailable means nothing was installed.
        if (result !is RemoteConfigCheckResult.UpdateAvailable) return false
        return applyPendingUpdate(context).getOrThrow() > 0
    }

    /**
     * A .conf or .ini name, or content starting with [Interface] after leading whitespace, means
     * T1; everything else, for example config1.yaml, is T2.
     */
    private fun detectType(filename: String, content: String): NodeType {
        val name = filename.lowercase()
        val trimmed = content.trimStart()
        return if (name.endsWith(".conf") || name.endsWith(".ini") || trimmed.startsWith("[Interface]")) {
            NodeType.T1
        } else {
            NodeType.T2
        }
    }

    /**
     * A null, blank, malformed or JSON-null value gives an empty list.
     */
    private fun String?.readUrls(): List<String> =
        if (isNullOrBlank()) emptyList() else runCatching { gson.fromJson<List<String>>(this, stringListType).orEmpty() }
            .getOrDefault(emptyList())

    fun recordCheck(context: Context, state: String, detail: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(LAST_CHECK_AT, System.currentTimeMillis())
            .putString(LAST_CHECK_STATE, state)
            .apply {
                // A null detail removes the old one, so status never pairs a new state with an
                // earlier detail.
                if (detail == null) remove(LAST_CHECK_DETAIL) else putString(LAST_CHECK_DETAIL, detail)
            }
            .apply()
    }

    /**
     * Timestamps and counts are zero when nothing was ever recorded.
     */
    fun status(context: Context): RemoteKeyUpdateStatus {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return RemoteKeyUpdateStatus(
            lastCheckAt = prefs.getLong(LAST_CHECK_AT, 0L),
            lastCheckState = prefs.getString(LAST_CHECK_STATE, null),
            lastCheckDetail = prefs.getString(LAST_CHECK_DETAIL, null),
            lastUpdateAt = prefs.getLong(LAST_UPDATE_AT, 0L),
            installedT1Count = prefs.getInt(INSTALLED_T1_COUNT, 0),
            installedT2Count = prefs.getInt(INSTALLED_T2_COUNT, 0),
            installedT1CountryCounts = installedCountryCounts(context, NodeType.T1),
            installedT2CountryCounts = installedCountryCounts(context, NodeType.T2),
            pendingCount = pendingUpdateCount(context)
        )
    }

    /**
     * Lists slot numbers per country, ordered by country code; slots FR 0, FR 1 and DE 2 give DE
     * [2] and FR [0, 1]. Without stored slots for the type, legacySlots supplies them.
     */
    fun countryGroups(context: Context, type: NodeType): List<RemoteKeyCountryGroup> {
        val stored = installedKeySlots(context).filter { it.type == type.value }
        val slots = stored.ifEmpty { legacySlots(context, type) }
        return slots
            .groupBy(RemoteKeySlot::countryCode)
            .map { (countryCode, keys) ->
                RemoteKeyCountryGroup(countryCode, keys.map(RemoteKeySlot::slot).distinct().sorted())
            }
            .sortedBy(RemoteKeyCountryGroup::countryCode)
    }

    /**
     * Without stored slots, the legacy table is cut to the installed count. For T1 with a count of
     * 3, slots 0 to 2 read FR, US and ZZ, giving one key each.
     */
    private fun installedCountryCounts(context: Context, type: NodeType): Map<String, Int> {
        val stored = installedKeySlots(context).filter { it.type == type.value }
        if (stored.isNotEmpty()) return stored
            .groupingBy(RemoteKeySlot::countryCode)
            .eachCount()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val installedCount = when (type) {
            NodeType.T1 -> prefs.getInt(INSTALLED_T1_COUNT, 0)
            NodeType.T2 -> prefs.getInt(INSTALLED_T2_COUNT, 0)
        }
        if (installedCount == 0) return emptyMap()
        return legacySlots(context, type)
            .take(installedCount)
            .groupingBy(RemoteKeySlot::countryCode)
            .eachCount()
    }

    /**
     * Unreadable JSON gives an empty list, which sends callers to the legacy fallbacks.
     */
    private fun installedKeySlots(context: Context): List<RemoteKeySlot> {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(LAST_INSTALLED_KEY_SLOTS, null)
        if (json.isNullOrBlank()) return emptyList()
        return runCatching { gson.fromJson<List<RemoteKeySlot>>(json, keySlotListType).orEmpty() }
            .getOrDefault(emptyList())
    }

    /**
     * Builds one entry per slot up to the larger of the installed count and the bundled size.
     * Slots below the installed count take their country from the short legacy list, with ZZ once
     * that list runs out, and the remaining slots take the bundled country.
     */
    private fun legacySlots(context: Context, type: NodeType): List<RemoteKeySlot> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val bundled = when (type) {
            NodeType.T1 -> bundledFastCountries
            NodeType.T2 -> bundledTotalCountries
        }
        val (configuredCount, legacyCountries) = when (type) {
            NodeType.T1 -> prefs.getInt(INSTALLED_T1_COUNT, 0) to listOf("FR", "US")
            NodeType.T2 -> prefs.getInt(INSTALLED_T2_COUNT, 0) to listOf("KZ", "US", "FR")
        }
        val slotCount = maxOf(configuredCount, bundled.size)
        return (0 until slotCount).map { slot ->
            val countries = if (slot < configuredCount) legacyCountries else bundled
            RemoteKeySlot(type.value, slot, countries.getOrElse(slot) { UNKNOWN_COUNTRY }, endpointHost = null)
        }
    }
}
