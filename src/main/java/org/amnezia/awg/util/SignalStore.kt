/*
 * Keeps the latest signals as JSON in private SharedPreferences, together with two id sets:
 * acknowledgements still to send and ids the user has closed. replace stores a fresh server list
 * with both sets applied, active reads it back and drops signals outside their time window, and
 * acknowledgeLocally marks one signal and queues its id. Once markAcknowledgementSynced removes an
 * id from the queue, the hidden set keeps that signal acknowledged on later replace calls.
 */
package org.amnezia.awg.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import org.amnezia.awg.backend.api.Signal

object SignalStore {
    private const val PREFS = "xteleport_signals"
    private const val SIGNALS = "signals"
    private const val PENDING_ACK_IDS = "pending_ack_ids"
    // Dismissed/read signals are stored separately from acknowledgement backlog.
    // This lets marquee hide closed items immediately while still allowing sync retry.
    private const val HIDDEN_SIGNAL_IDS = "hidden_signal_ids"
    private val gson = Gson()

    fun replace(context: Context, signals: List<Signal>, now: Instant = Instant.now()) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val knownPending = prefs.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty()
        val hidden = prefs.getStringSet(HIDDEN_SIGNAL_IDS, emptySet()).orEmpty()
        // Union of both sets, so an id marked locally stays acknowledged even if the server still
        // reports it as unacknowledged.
        val markedAsRead = knownPending + hidden
        val available = activeSignals(signals, now)
        val marked = applyLocalAcknowledgements(available, markedAsRead)
        prefs.edit().putString(SIGNALS, gson.toJson(marked)).apply()
    }

    fun active(context: Context, now: Instant = Instant.now()): List<Signal> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(SIGNALS, null) ?: return emptyList()
        val type = object : TypeToken<List<Signal>>() {}.type
        // Unparseable JSON is treated as no signals.
        val parsed = runCatching { gson.fromJson<List<Signal>>(stored, type) }.getOrDefault(emptyList())
        val current = activeSignals(parsed, now)
        // Rewrites storage only when some stored signal has expired or become inactive, so such
        // entries are pruned lazily on read.
        if (current.size != parsed.size) prefs.edit().putString(SIGNALS, gson.toJson(current)).apply()
        return current
    }

    fun acknowledgeLocally(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // New sets are built instead of changing the ones getStringSet returns, which
        // SharedPreferences does not allow.
        val pending = (prefs.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty() + id).toMutableSet()
        // Keep a local tombstone so a failed acknowledgement cannot make the same
        // message reappear.
        val hidden = (prefs.getStringSet(HIDDEN_SIGNAL_IDS, emptySet()).orEmpty() + id).toMutableSet()
        // active may itself prune and write; the write below then replaces the list with the
        // pruned one carrying the acknowledged flag.
        val current = active(context).map { signal ->
            if (signal.id == id) signal.copy(acknowledged = true) else signal
        }
        prefs.edit()
            .putStringSet(PENDING_ACK_IDS, pending)
            .putStringSet(HIDDEN_SIGNAL_IDS, hidden)
            .putString(SIGNALS, gson.toJson(current))
            .apply()
    }

    fun pendingAcknowledgements(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(PENDING_ACK_IDS, emptySet())
            .orEmpty()
            .toSet()

    fun markAcknowledgementSynced(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = prefs.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty().toMutableSet()
        // Only the queue shrinks; the id stays in the hidden set.
        pending.remove(id)
        prefs.edit().putStringSet(PENDING_ACK_IDS, pending).apply()
    }

    private fun isUnavailable(signal: Signal, now: Instant): Boolean {
        if (!signal.active) return true
        // A start or expiry time that fails to parse is ignored rather than hiding the signal.
        signal.starts_at?.let { startsAt ->
            runCatching { Instant.parse(startsAt) }.getOrNull()?.let { if (it.isAfter(now)) return true }
        }
        // Expiry is exclusive: a signal expiring exactly at now is already unavailable.
        return signal.expires_at?.let { expiresAt ->
            runCatching { Instant.parse(expiresAt) }.getOrNull()?.let { !it.isAfter(now) }
        } ?: false
    }

    fun activeSignals(signals: List<Signal>, now: Instant = Instant.now()): List<Signal> =
        signals.filter { !isUnavailable(it, now) }

    internal fun applyLocalAcknowledgements(signals: List<Signal>, ids: Set<String>): List<Signal> =
        signals.map { signal -> if (signal.id in ids) signal.copy(acknowledged = true) else signal }
}
