/*
 * One release entry: target, version, build number and url.
 */
package org.amnezia.awg.backend.api

data class ClientRelease(val target: String, val version: String, val build: Int, val url: String)
