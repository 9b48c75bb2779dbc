/*
 * One alert record: only id and type must be given; active defaults to true, acknowledged and
 * forced_read to false, and the rest to null.
 */
package org.amnezia.awg.backend.api

data class Signal(
    val id: String,
    val type: String,
    val title: String? = null,
    val message: String? = null,
    val acknowledged: Boolean = false,
    val active: Boolean = true,
    val starts_at: String? = null,
    val expires_at: String? = null,
    val forced_read: Boolean = false,
)
