package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

data class UserData(val user: User, val services: List<UserService>)

sealed class UserDataState {
    object Empty : UserDataState()
    object Loading : UserDataState()
    data class Content(val data: UserData) : UserDataState()
    object SessionExpired : UserDataState()
    object NetworkError : UserDataState()

    fun lastSuccessfulData(): UserData? = TODO()
}
