package org.amnezia.awg

import android.content.Context

/**
 * The daily limit was reached: the wish to be connected is dropped, so the main screen does not
 * reconnect, and every tunnel stops. The caller has already sent ClashService its STOP.
 */
suspend fun timeLimitTask(app: Application) {
    app.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).edit().putBoolean("user_wants_connect", false).apply()
    stopTask(app)
}

/**
 * Something is connected that the user does not want: every tunnel stops. The caller has already
 * sent ClashService its STOP.
 */
suspend fun stopTask(app: Application) {
    Application.getBackend().stopAll()
}
