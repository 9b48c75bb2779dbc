/*
 * Response body holding a single url string.
 */
package org.amnezia.awg.backend.api

data class BindTelegramResponse(val url: String)
