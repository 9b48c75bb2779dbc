/*
 * Holds a single process-wide coroutine Mutex shared by every caller that locks it.
 */
package org.amnezia.awg.util

import kotlinx.coroutines.sync.Mutex

internal object ConnectionOperationLock {
    val mutex = Mutex()
}
