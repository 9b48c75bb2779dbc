package org.amnezia.awg.backend.session

import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

class UserDataRepository {
    // placeholder (mainscreen): until the account part arrives.
    private val mutableState = kotlinx.coroutines.flow.MutableStateFlow<UserDataState>(UserDataState.Empty)
    val state: StateFlow<UserDataState> get() = mutableState
    fun setInitialUser(user: User, services: List<UserService>) { mutableState.value = UserDataState.Content(UserData(user, services)) }
    suspend fun refresh(profile: suspend () -> User, services: suspend () -> List<UserService>): UserDataState =
        runCatching { UserDataState.Content(UserData(profile(), services())) }.getOrElse { UserDataState.NetworkError }.also { mutableState.value = it }
}
