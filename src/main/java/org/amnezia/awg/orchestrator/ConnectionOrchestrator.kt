package org.amnezia.awg.orchestrator

import android.content.Context

class ConnectionOrchestrator private constructor() {
    fun setNodes(nodes: List<Node>): Unit = TODO()

    companion object {
        fun getInstance(context: Context): ConnectionOrchestrator = TODO()
    }
}
