/*
 * Holds the loaded user and services as a StateFlow. refresh publishes Loading with the last good
 * data, runs the profile call and then the services call, and both publishes and returns Content,
 * SessionExpired or NetworkError. setInitialUser sets Content directly without calling anything.
 */
package org.amnezia.awg.backend.session

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import retrofit2.HttpException

class UserDataRepository {
    private val mutableState = MutableStateFlow<UserDataState>(UserDataState.Empty)
    val state: StateFlow<UserDataState> = mutableState.asStateFlow()

    fun setInitialUser(user: User, services: List<UserService>) {
        mutableState.value = UserDataState.Content(UserData(user, services))
    }

    /**
     * A 401 gives SessionExpired; any other failure gives NetworkError with the previous data.
     */
    suspend fun refresh(profile: suspend () -> User, services: suspend () -> List<UserService>): UserDataState {
        // Read before Loading replaces the state, so repeated failures keep the last good data.
        // For example, Content(A), then Loading(A), then NetworkError(A); the next refresh
        // publishes Loading(A) again.
        val previous = mutableState.value.lastSuccessfulData()
        mutableState.value = UserDataState.Loading(previous)
        val next = try {
            // The two calls run one after the other; if profile throws, services is never called.
            UserDataState.Content(UserData(profile(), services()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            if (e.code() == 401) UserDataState.SessionExpired else UserDataState.NetworkError(previous)
        } catch (e: Exception) {
            UserDataState.NetworkError(previous)
        }
        mutableState.value = next
        return next
    }
}
