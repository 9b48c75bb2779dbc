/*
 * Posts alert notifications on a single shared channel, which is created lazily before any post.
 * showSystemNotification maps a fixed set of event type strings to localized title and body pairs.
 * checkAndTriggerExpirationPushes turns an expiry date into a days-left tier, with per-day limits
 * kept in shared preferences. Both hand off to postNotification. showClientUpdateNotification
 * builds its own notification whose tap action opens an update URI. Every path checks that
 * notifications are enabled and catches SecurityException, so a missing permission just means
 * nothing is shown.
 */
package org.amnezia.awg.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.amnezia.awg.R

/**
 * NotificationHelper — trigger system notifications for subscription warnings and other events.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "xteleport_alerts"
    private const val CHANNEL_NAME = "xTeleport System Alerts"
    /**
     * Process-wide flag, so the channel lookup runs once per process. It is set even below API 26,
     * where channels do not exist.
     */
    private var isChannelCreated = false

    private fun createChannel(context: Context) {
        if (isChannelCreated) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Skips creation when the system already holds this channel from an earlier process.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Alerts for subscription expirations, updates and connectivity shifts"
                }
                manager.createNotificationChannel(channel)
            }
        }
        isChannelCreated = true
    }

    fun showSystemNotification(context: Context, type: String) {
        createChannel(context)
        // Strings are resolved in the user's chosen app language.
        val localeCtx = AppLanguage.localizedContext(context)
        // Unknown type strings return here without posting anything.
        val (title, body) = when (type) {
            "KEY_RENEWAL" -> Pair(
                localeCtx.getString(R.string.notif_key_renewal_title),
                localeCtx.getString(R.string.notif_key_renewal_body)
            )
            "KEY_UPDATE_AVAILABLE" -> Pair(
                localeCtx.getString(R.string.notif_key_update_title),
                localeCtx.getString(R.string.notif_key_update_body)
            )
            "SERVER_CHANGE" -> Pair(
                localeCtx.getString(R.string.notif_server_change_title),
                localeCtx.getString(R.string.notif_server_change_body)
            )
            "CONNECTION_DROP" -> Pair(
                localeCtx.getString(R.string.notif_connection_drop_title),
                localeCtx.getString(R.string.notif_connection_drop_body)
            )
            "CONNECTION_DISRUPTION" -> Pair(
                localeCtx.getString(R.string.notif_disruption_title),
                localeCtx.getString(R.string.notif_disruption_body)
            )
            else -> return
        }
        // The ID is the type string's hash plus 1001. Each type always maps to the same ID, so a
        // repeat of the same event replaces its earlier notification instead of stacking.
        postNotification(context, type.hashCode() + 1001, title, body)
    }

    /**
     * Used both as the PendingIntent request code and as the notification ID, so a newer update
     * notification replaces the old one along with its tap target.
     */
    private const val CLIENT_UPDATE_NOTIFICATION_ID = 3001

    /** Publishes a "download the new client version" notification that opens the given update URI. */
    fun showClientUpdateNotification(context: Context, versionLabel: String, updateUri: Uri) {
        createChannel(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // Resolve strings in the user's chosen app language.
        val localeCtx = AppLanguage.localizedContext(context)
        val title = localeCtx.getString(R.string.client_update_notif_title)
        val body = localeCtx.getString(R.string.client_update_notif_body, versionLabel)
        // NEW_TASK lets the viewer activity launch from a non-activity context.
        val viewIntent = Intent(Intent.ACTION_VIEW, updateUri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // FLAG_UPDATE_CURRENT swaps in the latest URI if a PendingIntent with this request code
        // already exists. FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later
        // require.
        val pending = PendingIntent.getActivity(
            context,
            CLIENT_UPDATE_NOTIFICATION_ID,
            viewIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            manager.notify(CLIENT_UPDATE_NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted — silently skip.
        }
    }

    /**
     * Returns silently on null, empty or unparseable input. Only the leading yyyy-MM-dd part is
     * read, in the device's default time zone. The expiry therefore counts from local midnight of
     * that day, and any time or zone suffix is ignored.
     */
    fun checkAndTriggerExpirationPushes(context: Context, expiresAtIso: String?) {
        if (expiresAtIso.isNullOrEmpty()) return
        createChannel(context)
        
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val expiryTime = try {
            dateFormat.parse(expiresAtIso.take(10))?.time ?: return
        } catch (e: Exception) {
            return
        }
        
        val nowMs = System.currentTimeMillis()
        val diffMs = expiryTime - nowMs
        // Rounding up counts any partial day as a whole one. Example: expiry at midnight three
        // days ahead, with now at 10:00, leaves 2 days 14 hours, so 2.58 becomes 3. A day already
        // 14 hours past gives ceil(-0.58), which is 0. That lands in the expired tier together
        // with the expiry day itself.
        val daysLeft = ceil(diffMs.toDouble() / (24 * 3600 * 1000)).toInt()

        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // Expiry warning strings are resolved in the user's chosen app language.
        val localeCtx = AppLanguage.localizedContext(context)

        // Helper formatting check for today calendar day so we don't spam
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        
        // Expired tier allows up to three posts per calendar day. The count resets whenever the
        // stored date is not today. It advances after every postNotification call, even when that
        // call skips posting because notifications are disabled.
        if (daysLeft <= 0) {
            val d0Date = prefs.getString("last_warn_0d_date", "") ?: ""
            val d0Count = if (d0Date == today) prefs.getInt("last_warn_0d_count", 0) else 0
            if (d0Count < 3) {
                val title = localeCtx.getString(R.string.notif_expired_title)
                val body = localeCtx.getString(R.string.notif_expired_body, 20)
                // Each tier has a fixed ID from 2001 to 2004. Repeats within a tier replace the
                // shown notification, while reaching a new tier adds a separate one.
                postNotification(context, 2004, title, body)
                prefs.edit().putString("last_warn_0d_date", today).putInt("last_warn_0d_count", d0Count + 1).apply()
            }
        } else if (daysLeft == 1) {
            // With one day left, up to two posts are allowed per day, counted the same way as the
            // expired tier.
            val d1Date = prefs.getString("last_warn_1d_date", "") ?: ""
            val d1Count = if (d1Date == today) prefs.getInt("last_warn_1d_count", 0) else 0
            if (d1Count < 2) {
                val title = localeCtx.getString(R.string.notif_expire_1d_title)
                val body = localeCtx.getString(R.string.notif_expire_1d_body)
                postNotification(context, 2003, title, body)
                prefs.edit().putString("last_warn_1d_date", today).putInt("last_warn_1d_count", d1Count + 1).apply()
            }
        } else if (daysLeft in 2..3) {
            // Two or three days left share one once-a-day reminder keyed by the stored date. Four
            // or five days left work the same way with their own key. More than five days left
            // posts nothing.
            val lastDate = prefs.getString("last_warn_3d_date", "") ?: ""
            if (lastDate != today) {
                val title = localeCtx.getString(R.string.notif_expire_3d_title)
                val body = localeCtx.getString(R.string.notif_expire_3d_body)
                postNotification(context, 2002, title, body)
                prefs.edit().putString("last_warn_3d_date", today).apply()
            }
        } else if (daysLeft in 4..5) {
            val lastDate = prefs.getString("last_warn_5d_date", "") ?: ""
            if (lastDate != today) {
                val title = localeCtx.getString(R.string.notif_expire_5d_title)
                val body = localeCtx.getString(R.string.notif_expire_5d_body)
                postNotification(context, 2001, title, body)
                prefs.edit().putString("last_warn_5d_date", today).apply()
            }
        }
    }

    /**
     * Shared posting path for type and expiry alerts. It returns early when the user has disabled
     * notifications for the app, and otherwise posts or replaces the notification with the given
     * ID.
     */
    private fun postNotification(context: Context, id: Int, title: String, message: String) {
        val compat = NotificationManagerCompat.from(context)
        if (!compat.areNotificationsEnabled()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert) // standard platform system icon
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        try {
            manager.notify(id, builder.build())
        } catch (e: SecurityException) {
            // Notification permission not granted — silently skip.
        }
    }
}
