package com.garlavio.door

import com.garlavio.door.core.DoorFailure
import com.garlavio.door.push.DoorNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DoorRuntime(
    private val scope: CoroutineScope,
    private val notifications: DoorNotifications
) {
    private val mutable = MutableStateFlow(ScreenState())
    private var monitoring: Job? = null

    // Runs an action with a session token; retries up to three times on token expiry or
    // network loss, and disables access when the session is revoked.
    private suspend fun <T> protected(action: suspend (String) -> T): T {
        val epoch = sessions.authorizationEpoch
        try {
            var token = sessions.accessToken()
            repeat(3) { attempt ->
                if (sessions.authorizationEpoch != epoch) throw DoorFailure.Replaced()
                try {
                    val result = action(token)
                    // Rechecked after the action so a result obtained under a superseded session
                    // is never returned.
                    if (sessions.authorizationEpoch != epoch) throw DoorFailure.Replaced()
                    return result
                } catch (expired: DoorFailure.TokenExpired) {
                    if (attempt == 2 || sessions.authorizationEpoch != epoch)
                        throw expired
                    token = sessions.accessToken(true)
                } catch (failure: DoorFailure.NetworkRequired) {
                    if (attempt == 2 || sessions.authorizationEpoch != epoch)
                        // On the third attempt this reaches the outer catch, which then tears down
                        // access and restarts monitoring.
                        throw failure
                    client.confirmNetwork(token)
                }
            }
            throw DoorFailure.Unavailable()
        } catch (failure: Exception) {
            // Teardown runs only when revoke(epoch) returns true; otherwise the failure is
            // rethrown unchanged.
            if (failure is DoorFailure.Revoked && sessions.revoke(epoch)) {
                notifications.clearAll()
                monitoring?.cancel()
                scope.launch { calls.setAccess(false, false) }
                mutable.value = ScreenState("Access disabled", failure.message.orEmpty())
                throw failure
            } else if (failure is DoorFailure.NetworkRequired
                && sessions.authorizationEpoch == epoch
            ) {
                clearLobby()
                monitoring?.cancel()
                // Launched so the caller gets the exception now; access is switched off before
                // monitoring restarts.
                scope.launch {
                    calls.setAccess(false, false)
                    showFailure(failure)
                    startMonitor()
                }
            }
            throw failure
        }
    }
}
