/*
 * Wraps one language string; data-class equality compares just that value.
 */
package org.amnezia.awg.backend.api

data class LanguageRequest(val language: String)
