/*
 * Ticket record whose id, description, status and created_at are required strings; only reply may
 * be null.
 */
package org.amnezia.awg.backend.api

data class SupportTicketResponse(
    val id: String,
    val description: String,
    val status: String,
    val reply: String?,
    val created_at: String,
)
