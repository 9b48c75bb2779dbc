/*
 * Portal request whose return URL defaults to the service's English console page when none is
 * passed.
 */
package org.amnezia.awg.backend.api

data class StripePortalRequest(
    val returnUrl: String = "https://service.example/en/console"
)
