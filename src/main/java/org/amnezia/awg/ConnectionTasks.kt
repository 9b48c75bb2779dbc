package org.amnezia.awg

suspend fun timeLimitTask(app: Application): Unit = TODO()

suspend fun stopTask(app: Application): Unit = TODO()
