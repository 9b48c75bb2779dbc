/*
 * Wraps one tariff_id string in an immutable data class.
 */
package org.amnezia.awg.backend.api

data class PurchaseTariffRequest(val tariff_id: String)
