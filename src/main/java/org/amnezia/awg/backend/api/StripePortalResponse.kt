/*
 * Holds a single url string, typed as non-null, with no default.
 */
package org.amnezia.awg.backend.api

data class StripePortalResponse(val url: String)
