package org.amnezia.awg

suspend fun timeLimitTask(app: Application) = Unit

suspend fun stopTask(app: Application) = Unit
