/*
 * One service entry: ID and serviceType must be given, isXpnCore defaults to false and every other
 * field to null. SessionManager.fetchServices returns a list of these.
 */
package org.amnezia.awg.backend.api

data class UserService(
    val ID: String,
    val serviceType: String,
    val planName: String? = null,
    val expiresAt: String? = null,
    val configContent: String? = null,
    val esim: ESimDetails? = null,
    val isXpnCore: Boolean = false,
    val serverAddress: String? = null,
    val login: String? = null,
    val password: String? = null,
)
