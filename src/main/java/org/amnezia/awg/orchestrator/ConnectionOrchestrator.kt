package org.amnezia.awg.orchestrator

import android.content.Context

/**
 * Holds the nodes of the last remote key install, one instance per process.
 */
class ConnectionOrchestrator private constructor() {
    @Volatile
    private var nodes: List<Node> = emptyList()

    fun setNodes(nodes: List<Node>) {
        this.nodes = nodes.toList()
    }

    companion object {
        @Volatile
        private var instance: ConnectionOrchestrator? = null

        fun getInstance(context: Context): ConnectionOrchestrator =
            instance ?: synchronized(this) { instance ?: ConnectionOrchestrator().also { instance = it } }
    }
}
