/*
 * Drops the foreground notification, stops the service and broadcasts STOPPED only within this
 * app's package.
 */
package org.amnezia.awg.backend

import android.app.Service
import android.content.Intent

internal fun ClashService.stopAndroid9Task() {
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
    sendBroadcast(Intent("STOPPED").setPackage(packageName))
}
