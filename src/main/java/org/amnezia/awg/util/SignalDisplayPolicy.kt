/*
 * Picks which server signals to show: the first pending one, or all pending ones joined into a
 * single marquee line.
 */
package org.amnezia.awg.util

import org.amnezia.awg.backend.api.Signal

/** Filters out acknowledged and empty signals before they are shown. */
object SignalDisplayPolicy {
    fun pending(signals: List<Signal>): List<Signal> =
        signals.filter { signal ->
            !signal.acknowledged &&
                (
                    !signal.title.isNullOrBlank() ||
                        !signal.message.isNullOrBlank()
                    )
        }

    fun next(signals: List<Signal>): Signal? =
        pending(signals).firstOrNull()

    /**
     * Each signal gives its title, or its message when the title is blank, joined with " | "; no
     * pending signals gives "".
     */
    fun marqueeText(signals: List<Signal>): String =
        pending(signals)
            .mapNotNull { signal ->
                signal.title?.takeIf { it.isNotBlank() }
                    ?: signal.message?.takeIf { it.isNotBlank() }
            }
            .joinToString(" | ")
}
