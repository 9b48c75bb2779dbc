/*
 * Wraps one non-null description string in an immutable data class.
 */
package org.amnezia.awg.backend.api

data class SupportTicketRequest(val description: String)
