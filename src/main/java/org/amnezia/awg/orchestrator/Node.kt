package org.amnezia.awg.orchestrator

/**
 * alias is the tunnel name for T1 and the config file name for T2.
 */
data class Node(
    val id: String,
    val alias: String,
    val type: NodeType,
    val rawContent: String,
    val countryCode: String,
)
