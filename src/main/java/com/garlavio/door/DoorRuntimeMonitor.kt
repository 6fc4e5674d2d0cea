/*
 * Keeps a signed-in session monitored by calling monitorOnce repeatedly until the scope stops or
 * the identity becomes null. On failure it clears the lobby and marks calls disconnected and
 * unauthorized. It then stops on confirmed revocation or on an expired session, retries at once if
 * the authorization epoch changed, or reports the failure and backs off.
 */
package com.garlavio.door

import com.garlavio.door.core.DoorFailure
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun DoorRuntime.runMonitor(monitorScope: CoroutineScope) {
    var retry = 0
    while (monitorScope.isActive && sessions.identity.value != null) {
        val epoch = sessions.authorizationEpoch
        try {
            monitorOnce()
            retry = 0
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the generic handler below cannot swallow it.
            throw cause
        } catch (cause: Exception) {
            clearLobby()
            calls.setAccess(connected = false, authorized = false)
            var stop = false
            if (cause is DoorFailure.Revoked) {
                // A revocation ends the loop only if this epoch was revoked or no identity
                // remains.
                val revoked = sessions.revoke(epoch) || sessions.identity.value == null
                if (revoked) {
                    mutable.value = ScreenState("Access disabled", cause.message ?: "")
                    stop = true
                }
            }
            if (stop) break
            // The session changed while this attempt ran; retry at once without reporting.
            if (epoch != sessions.authorizationEpoch) continue
            if (cause is DoorFailure.TokenExpired) {
                runCatching { sessions.accessToken(force = true) }
            }
            showFailure(cause)
            if (cause is DoorFailure.SessionExpired) break
            // Retry 0 waits 1000 ms and retry 4 waits 16000 ms. Retry 5 and later would wait 32000
            // ms but are capped at 30000 ms.
            val backoff = min(30_000L, 1_000L shl min(retry, 5))
            retry += 1
            delay(backoff)
        }
    }
}
