package org.amnezia.awg.util

/**
 * Returns null for null, empty or whitespace-only input, and otherwise the trimmed string.
 */
internal fun String?.nonBlank(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)
