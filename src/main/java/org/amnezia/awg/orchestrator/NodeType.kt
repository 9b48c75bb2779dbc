package org.amnezia.awg.orchestrator

/**
 * value is stored inside saved key slot metadata, so it must never change.
 */
enum class NodeType(val value: String) { T1("T1"), T2("T2") }
