/*
 * Success flag with an optional order and message, both null by default.
 */
package org.amnezia.awg.backend.api

data class OrderResponse(val success: Boolean, val order: Order? = null, val message: String? = null)
