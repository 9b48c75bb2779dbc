package org.amnezia.awg.fragment

import androidx.fragment.app.Fragment
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

// Placeholder for the merged main screen (mainscreen): only the members billing's files call.
class TunnelListFragment : Fragment() {
    fun onAuthSuccess(user: User): Unit = TODO()
    fun getUserToken(): String? = TODO()
    fun getUserName(): String = TODO()
    internal fun prepareRedAlertForAuthentication(): Unit = TODO()
    internal fun offerAuthTimeExtension(): Unit = TODO()
    suspend fun refreshProfileNow(): Unit = TODO()
    fun refreshProfile(): Unit = TODO()
    fun applyRefreshedProfile(user: User, services: List<UserService>): Unit = TODO()
}
