/*
 * UserData pairs a user with their services. UserDataState is the closed set of load states, and
 * lastSuccessfulData returns the data kept by Content, Loading or NetworkError.
 */
package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

data class UserData(val user: User, val services: List<UserService>)

/**
 * Loading and NetworkError keep the data of the last successful load.
 */
sealed class UserDataState {
    object Empty : UserDataState()
    data class Loading(val previous: UserData?) : UserDataState()
    data class Content(val data: UserData) : UserDataState()
    object SessionExpired : UserDataState()
    data class NetworkError(val previous: UserData?) : UserDataState()

    /**
     * Empty and SessionExpired give null, so a refresh after expiry starts with no previous data.
     */
    fun lastSuccessfulData(): UserData? = when (this) {
        is Content -> data
        is Loading -> previous
        is NetworkError -> previous
        else -> null
    }
}
