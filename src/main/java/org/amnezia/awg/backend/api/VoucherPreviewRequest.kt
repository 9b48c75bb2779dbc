/*
 * Wraps one code string exactly as passed in, in an immutable data class.
 */
package org.amnezia.awg.backend.api

data class VoucherPreviewRequest(val code: String)
