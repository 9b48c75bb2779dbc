/*
 * Asks the server for a newer client release for the channel this app was installed through, and
 * checks the release's download path against a strict pattern. It posts at most one notification
 * per new build. currentTarget picks the channel, checkAndNotify fetches the release, and
 * isUpdateAvailable filters it, using validateDownloadUrl for the final check. The last notified
 * build and the last prompted build are stored under separate shared-preference keys, so in-app
 * prompts and notifications are suppressed independently.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.backend.api.ClientRelease
import org.amnezia.awg.backend.api.XTeleportClient

object ClientUpdateManager {
    private const val PREFS_NAME = "xteleport_prefs"
    private const val KEY_LAST_NOTIFIED_BUILD = "last_notified_client_update_build"
    private const val KEY_LAST_PROMPTED_BUILD = "last_prompted_client_update_build"

    private const val BASE_ORIGIN = "https://xteleport.online"
    private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.xteleport.app"

    /**
     * reachedServer separates "the server answered but there is nothing new" from "the check could
     * not be made". release is non-null only when an update passed every check.
     */
    data class FetchOutcome(val reachedServer: Boolean, val release: ClientRelease?)

    /**
     * The legacy flag is tested first, so (true, "com.android.vending") yields
     * "android-legacy-apk" rather than the Play channel.
     */
    fun resolveTarget(isLegacyAndroid9: Boolean, installerPackageName: String?): String = when {
        isLegacyAndroid9 -> "android-legacy-apk"
        installerPackageName == "com.android.vending" -> "android-play"
        else -> "android-apk"
    }

    fun currentTarget(context: Context): String {
        // If reading the installer throws, it becomes null, which resolves to "android-apk".
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
        // The legacy flag is always false here, so currentTarget never returns
        // "android-legacy-apk".
        return resolveTarget(false, installer)
    }

    // Only Android targets resolve to a download URL; any other target returns null.
    internal fun validateDownloadUrl(target: String, rawUrl: String): String? {
        return when (target) {
            "android-play" -> rawUrl.takeIf { it == PLAY_STORE_URL }
            "android-apk", "android-legacy-apk" -> {
                // Must not contain '..' and must follow the server's release path pattern.
                if (rawUrl.contains("..")) return null
                // The target is escaped so its hyphens match literally. A 64-character lowercase
                // hex segment is required, and the file name must embed the same target. A path
                // such as /api/releases/files/<64 hex>/xteleport-android-apk-1.3.0.apk matches and
                // is prefixed with BASE_ORIGIN.
                val pattern = Regex("""^/api/releases/files/[a-f0-9]{64}/xteleport-${Regex.escape(target)}-[0-9A-Za-z._-]+\.apk$""")
                rawUrl.takeIf { pattern.matches(it) }?.let { "$BASE_ORIGIN$it" }
            }
            else -> null
        }
    }

    fun resolveDownloadUri(release: ClientRelease): Uri? =
        validateDownloadUrl(release.target, release.url)?.let(Uri::parse)

    /**
     * Checks run in order and the first failure returns false. With the default currentBuild of
     * 37, a release with build 37 is rejected, while build 38 passes only with a non-blank version
     * and a valid URL.
     */
    fun isUpdateAvailable(release: ClientRelease?, target: String, currentBuild: Int = 37): Boolean {
        if (release == null) return false
        if (release.target != target) return false
        if (release.build <= currentBuild) return false
        if (release.version.isNullOrBlank()) return false
        return validateDownloadUrl(release.target, release.url) != null
    }

    /**
     * The build is appended only when the version string equals the current one. A rebuild of the
     * same version then reads, for example, "1.2.4 (38)" instead of an unchanged "1.2.4".
     */
    fun formatVersionLabel(release: ClientRelease, currentVersionName: String = "1.2.4"): String =
        if (release.version == currentVersionName) "${release.version} (${release.build})" else release.version

    fun shouldPrompt(context: Context, build: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastPrompted = prefs.getInt(KEY_LAST_PROMPTED_BUILD, 0)
        return shouldPromptBuild(lastPrompted, build)
    }

    /**
     * The test is strictly greater. The stored default is 0, so any positive build prompts on
     * first use, and the same build never prompts twice.
     */
    fun shouldPromptBuild(lastPromptedBuild: Int, newBuild: Int): Boolean = newBuild > lastPromptedBuild

    fun markPrompted(context: Context, build: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_PROMPTED_BUILD, build)
            .apply()
    }

    // reachedServer is false when no response was obtained (timeout, I/O or runtime failure)
    // or the server answered with a 5xx status.
    suspend fun checkAndNotify(context: Context, postNotification: Boolean = true): FetchOutcome {
        val appContext = context.applicationContext
        val target = currentTarget(appContext)

        val response = try {
            // A timeout after 8 seconds yields null, just as the caught I/O and runtime failures
            // do. Every null outcome becomes reachedServer = false.
            withTimeoutOrNull(8_000) { XTeleportClient.api.getClientRelease(target) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            null
        } catch (e: RuntimeException) {
            null
        } ?: return FetchOutcome(reachedServer = false, release = null)

        if (!response.isSuccessful) {
            // A 4xx response still counts as reaching the server, and only 5xx counts as
            // unreachable.
            val serverError = response.code() >= 500
            return FetchOutcome(reachedServer = !serverError, release = null)
        }

        val release = response.body()
        if (!isUpdateAvailable(release, target)) {
            return FetchOutcome(reachedServer = true, release = null)
        }
        // This cannot be null, because isUpdateAvailable returns false for a null release.
        val availableRelease = release!!

        if (postNotification) {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastNotified = prefs.getInt(KEY_LAST_NOTIFIED_BUILD, 0)
            if (shouldNotifyBuild(lastNotified, availableRelease.build)) {
                val download = resolveDownloadUri(availableRelease)
                if (download != null) {
                    // The build is recorded only once a download URI has resolved, and it is
                    // recorded before the notification is shown.
                    prefs.edit().putInt(KEY_LAST_NOTIFIED_BUILD, availableRelease.build).apply()
                    NotificationHelper.showClientUpdateNotification(
                        appContext,
                        formatVersionLabel(availableRelease),
                        download,
                    )
                }
            }
        }
        // The release is returned even when no notification was posted, either because
        // postNotification was false or because this build was already notified.
        return FetchOutcome(reachedServer = true, release = availableRelease)
    }

    fun shouldNotifyBuild(lastNotifiedBuild: Int, newBuild: Int): Boolean = newBuild > lastNotifiedBuild
}
