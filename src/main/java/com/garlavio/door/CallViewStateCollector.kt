/*
 * Turns each emitted call state into side effects and one new screen state. A call arriving clears
 * the lobby and registers with the decision, a newly alertable call shows one notification per
 * call ID, and losing alertability clears all notifications. The screen state is then rebuilt from
 * the emitted state and the decision's current flags.
 */
package com.garlavio.door

import android.graphics.BitmapFactory

import com.garlavio.door.calls.CallViewState

import kotlinx.coroutines.flow.FlowCollector

internal class CallViewStateCollector(
    private val runtime: DoorRuntime,
) : FlowCollector<CallViewState> {
    override suspend fun emit(state: CallViewState) {
        if (state.call != null) runtime.clearLobby()
        state.call?.callID?.let { callID ->
            runtime.decision.arrive(callID)
        }
        // A call alerts at most once: IDs already in alertedCalls or in mutedCalls are skipped,
        // and the listener must be active; the !! below require image and expiry whenever this
        // holds.
        if (state.mayAlert && runtime.listenerActive && state.call != null && state.call.callID !in runtime.mutedCalls && state.call.callID !in runtime.alertedCalls) {
            val bytes = state.image!!
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { photo ->
                try {
                    runtime.notifications.show(state.call.callID, photo, state.imageExpiresAtMillis!!)
                    runtime.alertedCalls.add(state.call.callID)
                } finally {
                    // The bitmap is recycled even if showing fails, the ID is recorded only after
                    // a successful show, and a failed decode shows nothing.
                    photo.recycle()
                }
            }
        } else if (!state.mayAlert && runtime.alertedCalls.isNotEmpty()) {
            runtime.notifications.clearAll()
            runtime.alertedCalls.clear()
        }
        // The end of a call whose ID equals consumedCallID is not surfaced as callEnd.
        val ended = state.ended?.takeUnless { it.callID == runtime.consumedCallID }
        runtime.mutable.value = runtime.mutable.value.copy(
            status = if (state.ended != null) {
                "You're connected"
            } else if (state.mayAlert) {
                "Front door call"
            } else if (state.call != null) {
                "Preparing the camera image"
            } else {
                // Keep an unrelated status; a leftover call status falls back to the connected text
                runtime.mutable.value.status.takeIf { it !in setOf("Front door call", "Preparing the camera image") } ?: "You're connected"
            },
            callID = state.call?.takeIf { state.mayAlert }?.callID,
            callEnd = ended,
            image = state.image,
            canOpen = state.mayAlert && runtime.decision.canChoose && !state.commandInFlight && state.commandResult == null,
            commandStatus = state.status.takeIf { state.call != null },
            cameraPending = state.call != null && state.ended == null && !state.mayAlert,
            decisionVisible = runtime.decision.visible && state.ended == null && state.commandResult == null,
        )
    }
}
