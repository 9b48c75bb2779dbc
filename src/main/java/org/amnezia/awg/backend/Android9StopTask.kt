/*
 * Hands the Android 9 stop path to stopAndroid9ClashService.
 */
package org.amnezia.awg.backend

internal fun ClashService.android9StopTask() {
    stopAndroid9ClashService()
}
