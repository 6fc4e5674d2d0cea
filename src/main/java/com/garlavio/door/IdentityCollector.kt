/*
 * Handles each identity emission. A non-null identity marks restoration done, and if the
 * authorization epoch is unchanged nothing else happens. Otherwise calls, notifications,
 * monitoring and per-session sets are cleared and the screen is reset. A signed-in identity then
 * restarts monitoring, and also listening when in the foreground with listening enabled.
 */
package com.garlavio.door

import com.garlavio.door.core.DoorIdentity

import kotlinx.coroutines.flow.FlowCollector

internal class IdentityCollector(
    private val runtime: DoorRuntime,
    private var observedEpoch: Long,
) : FlowCollector<DoorIdentity?> {
    override suspend fun emit(identity: DoorIdentity?) {
        if (identity != null) runtime.restored.complete(Unit)
        val changedEpoch = observedEpoch != runtime.sessions.authorizationEpoch
        observedEpoch = runtime.sessions.authorizationEpoch
        // The epoch is saved before this check, so the same identity in the same epoch is a no-op,
        // while a null identity always resets.
        if (identity != null && !changedEpoch) return
        runtime.clearLobby()
        if (identity == null && runtime.restored.isCompleted) runtime.graph.push.disable()
        runtime.decision.clear()
        runtime.alertedCalls.clear()
        runtime.mutedCalls.clear()
        runtime.monitoring?.cancel()
        runtime.calls.clearForSignOut()
        runtime.notifications.clearAll()
        runtime.mutable.value = runtime.mutable.value.copy(
            signedIn = identity != null,
            callID = null,
            image = null,
            canOpen = false,
            delegated = identity?.delegated == true,
        )
        if (identity != null) {
            if (runtime.foreground && ListeningPreferences.enabled(runtime.application)) runtime.startListening()
            runtime.startMonitor()
        }
    }
}
