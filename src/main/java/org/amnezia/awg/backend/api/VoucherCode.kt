package org.amnezia.awg.backend.api

/**
 * Codes are compared without case, spaces or dashes, so "ab-12 cd" and "AB12CD" are the same code.
 */
object VoucherCode {
    fun normalize(code: String): String = code.uppercase().filter { it.isLetterOrDigit() }
}
