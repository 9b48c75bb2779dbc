/*
 * Declares a two-constant enum with no fields or methods of its own.
 */
package org.amnezia.awg.util

enum class RecoveryProtocol { T1, T2 }
