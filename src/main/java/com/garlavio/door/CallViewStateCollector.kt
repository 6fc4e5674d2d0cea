package com.garlavio.door

import android.graphics.BitmapFactory

import com.garlavio.door.calls.CallViewState

import kotlinx.coroutines.flow.FlowCollector

internal class CallViewStateCollector(
    private val runtime: DoorRuntime,
) : FlowCollector<CallViewState> {
    override suspend fun emit(call: CallViewState) {
        if (call.call != null) runtime.clearLobby()
        call.call?.callID?.let { callID ->
            runtime.decision.arrive(callID)
        }
        // Alerts at most once per call ID. Muted calls and calls already in alertedCalls are
        // skipped, and alerting needs an active listener.
        if (call.mayAlert && runtime.listenerActive && call.call != null && call.call.callID !in runtime.mutedCalls && call.call.callID !in runtime.alertedCalls) {
            val bytes = call.image!!
            // A null decode skips the notification and leaves the call unrecorded, so a later
            // emission can alert again.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { photo ->
                try {
                    runtime.notifications.show(call.call.callID, photo, call.imageExpiresAtMillis!!)
                    // Recorded only after show returns, so a throwing show leaves the call
                    // eligible to alert again.
                    runtime.alertedCalls.add(call.call.callID)
                } finally {
                    photo.recycle()
                }
            }
        } else if (!call.mayAlert && runtime.alertedCalls.isNotEmpty()) {
            runtime.notifications.clearAll()
            runtime.alertedCalls.clear()
        }
        // An ended call whose ID equals consumedCallID is not shown again.
        val ended = call.ended?.takeUnless { it.callID == runtime.consumedCallID }
        runtime.mutable.value = runtime.mutable.value.copy(
            status = if (call.ended != null) {
                "You're connected"
            } else if (call.mayAlert) {
                "Front door call"
            } else if (call.call != null) {
                "Preparing the camera image"
            } else {
                // Keep an unrelated status; a leftover call status falls back to the connected text
                runtime.mutable.value.status.takeIf { it !in setOf("Front door call", "Preparing the camera image") } ?: "You're connected"
            },
            callID = call.call?.takeIf { call.mayAlert }?.callID,
            callEnd = ended,
            image = call.image,
            canOpen = call.mayAlert && runtime.decision.canChoose && !call.commandInFlight && call.commandResult == null,
            commandStatus = call.status.takeIf { call.call != null },
            cameraPending = call.call != null && call.ended == null && !call.mayAlert,
            decisionVisible = runtime.decision.visible && call.ended == null && call.commandResult == null,
        )
    }
}
