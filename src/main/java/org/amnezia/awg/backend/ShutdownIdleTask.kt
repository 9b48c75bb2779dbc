/*
 * Removes the notification and stops the service when commandGate.shouldRun is false.
 */
package org.amnezia.awg.backend

import android.app.Service

internal fun ClashService.shutdownIdleTask() {
    if (!commandGate.shouldRun()) {
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
