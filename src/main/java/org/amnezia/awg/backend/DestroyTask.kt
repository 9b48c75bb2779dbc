/*
 * Stops the core under coreMutex, serializing it with the start tasks' core restarts.
 */
package org.amnezia.awg.backend

import kotlinx.coroutines.sync.withLock

internal suspend fun ClashService.destroyTask() {
    coreMutex.withLock { stopClashCore() }
}
