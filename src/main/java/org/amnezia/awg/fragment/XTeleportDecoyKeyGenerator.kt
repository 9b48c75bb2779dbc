package org.amnezia.awg.fragment

import android.util.Base64
import java.security.SecureRandom

/** Makes random 32-byte keys in base64 for decoy devices; they open nothing. */
class XTeleportDecoyKeyGenerator {
    private val random = SecureRandom()

    fun newKey(): String = Base64.encodeToString(ByteArray(32).also(random::nextBytes), Base64.NO_WRAP)
}
