/*
 * Success flag plus message and checkoutUrl, both null unless set.
 */
package org.amnezia.awg.backend.api

data class RenewResponse(val success: Boolean, val message: String? = null, val checkoutUrl: String? = null)
