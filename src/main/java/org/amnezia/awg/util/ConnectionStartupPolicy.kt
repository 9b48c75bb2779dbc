/*
 * Pure boolean startup rules: the Android 9 compatibility build skips automatic connection, and
 * the immediate availability retry applies only when neither flag is set.
 */
package org.amnezia.awg.util

object ConnectionStartupPolicy {
    fun shouldAutoConnectOnFirstLaunch(isAndroid9CompatibilityBuild: Boolean): Boolean {
        return !isAndroid9CompatibilityBuild
    }

    fun shouldAutoConnectAfterAuthentication(isAndroid9CompatibilityBuild: Boolean): Boolean {
        return !isAndroid9CompatibilityBuild
    }

    fun shouldUseImmediateAvailabilityRetry(isRedAlert: Boolean, isXray: Boolean): Boolean {
        return !isRedAlert && !isXray
    }
}
