package org.amnezia.awg.backend.session

import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

class UserDataRepository {
    val state: StateFlow<UserDataState> get() = TODO()
    fun setInitialUser(user: User, services: List<UserService>): Unit = TODO()
    suspend fun refresh(profile: suspend () -> User, services: suspend () -> List<UserService>): UserDataState = TODO()
}
