/*
 * Waits, for at most the time left before the deadline, until the named call may alert or the
 * authorization epoch moves. It then shows the decision UI only if the session is unchanged and
 * the deadline hasn't passed. Timeouts end quietly, cancellation propagates, and other errors show
 * as call failures.
 */
package com.garlavio.door

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

internal class AnswerNotificationWait(
    private val deadline: Long,
    private val runtime: DoorRuntime,
    private val ownerEpoch: Long,
    private val callID: String,
) {
    suspend fun run() {
        try {
            val remaining = (deadline - System.currentTimeMillis()).coerceIn(1L, 60_000L)
            withTimeout(remaining) {
                runtime.startListening()
                // Because && binds tighter than ||, this waits for the matching alertable call or
                // for any epoch change.
                runtime.calls.state.first { it.call?.callID == callID && it.mayAlert || ownerEpoch != runtime.sessions.authorizationEpoch }
                if (ownerEpoch == runtime.sessions.authorizationEpoch && System.currentTimeMillis() < deadline) {
                    runtime.mutable.value = runtime.mutable.value.copy(decisionVisible = runtime.decision.visible)
                }
            }
        } catch (_: TimeoutCancellationException) {
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            runtime.showFailure(failure, "call_failed", "IncomingCall")
        }
    }
}
