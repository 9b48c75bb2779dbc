package org.amnezia.awg.worker

import android.content.Context

import java.io.File

import org.amnezia.awg.orchestrator.Node
import org.amnezia.awg.orchestrator.NodeType

/**
 * Writes payloads to disk, adds a Node for each one to installedNodes,
 * removes stale profiles and stores the installed aliases.
 */
private fun installPayloads(
    t2Payloads: List<RemoteKeyUpdateManager.RemoteKeyPayload>,
    remoteDir: File,
    context: Context,
    aliases: MutableSet<String>,
    t2Slots: List<Int>,
    installedNodes: MutableList<Node>
) {
    t2Payloads.forEachIndexed { index, payload ->
        val alias = "config${t2Slots[index] + 1}.yaml"
        RemoteKeyUpdateManager.atomicWrite(File(remoteDir, alias), payload.content)
        aliases.add(alias)
        
        installedNodes.add(Node(
            id = payload.url,
            alias = alias,
            type = NodeType.T2,
            rawContent = payload.content,
            countryCode = payload.countryCode
        ))
    }

    // This runs after all writes. Files named in aliases are kept, including ones already in the
    // set before the call. A null listing counts as empty.
    remoteDir.listFiles().orEmpty()
        .filter { it.isFile && it.name !in aliases }
        .forEach { stale ->
            if (!stale.delete()) error("Cannot remove stale remote profile ${stale.name}")
        }

    context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        .edit()
        .putStringSet("INSTALLED_XRAY_ALIASES", aliases)
        .apply()
}
