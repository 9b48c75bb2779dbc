/*
 * Request body holding one message string.
 */
package org.amnezia.awg.backend.api

data class FeedbackRequest(val message: String)
