/*
 * Pairs a Double amount with a username string; neither has a default.
 */
package org.amnezia.awg.backend.api

data class RublePaymentRequest(val amount: Double, val username: String)
