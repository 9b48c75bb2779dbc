package org.amnezia.awg.fragment

import androidx.fragment.app.Fragment
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.session.XTeleportSession

/** placeholder: the members the service screens read; mainscreen's TunnelListFragment replaces it. */
class TunnelListFragment : Fragment() {
    fun getUserToken(): String? = XTeleportSession.manager.currentToken()
    fun getUserName(): String = "guest"
    fun onAuthSuccess(user: User): Unit = TODO()
}
