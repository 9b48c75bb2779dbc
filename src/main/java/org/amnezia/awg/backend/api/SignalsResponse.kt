/*
 * Wraps a list of Signal records under the property name alerts.
 */
package org.amnezia.awg.backend.api

data class SignalsResponse(val alerts: List<Signal>)
