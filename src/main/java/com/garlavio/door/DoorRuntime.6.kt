package com.garlavio.door

import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.push.DoorNotifications
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

// The long-running monitor that keeps the door event socket open,
// renews authorization, and handles incoming messages.
// Members used here and declared elsewhere in the class:
//   val client: GatewayClient
//   val sessions: SessionManager
//   val calls: CallCoordinator
//   fun refreshPush(force: Boolean), called with its default argument
//   suspend fun <T> protected_(action: suspend (String) -> T): T
class DoorRuntime(
    private val notifications: DoorNotifications,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(ScreenState())
    private val alertedCalls = mutableSetOf<String>()
    private val mutedCalls = mutableSetOf<String>()

    private suspend fun monitorOnce() {
        val delegated = sessions.identity.value?.delegated == true
        mutable.value = ScreenState(
            title = "Connecting…",
            subtitle = "Checking your session and clubhouse presence.",
            busy = true,
            disableActions = true,
            delegated = delegated,
        )
        sessions.accessToken()
        val account = protected_ { client.account(it) }
        var token = sessions.accessToken()
        if (!account.admin) client.confirmNetwork(token)
        refreshPush()
        val updates = Channel<Any>(64)
        val socket = client.openEvents(token, MonitorSocketListener(updates))
        fun clearCall(callId: String?) {
            if (callId == null) return
            alertedCalls.remove(callId)
            mutedCalls.remove(callId)
            notifications.clear(callId)
        }
        try {
            calls.setAccess(available = true, canAnswer = true)
            // The initial sync has to complete within this deadline.
            val syncDeadline = System.currentTimeMillis() + 10_000L
            var synced = false
            var lastAuthConfirmation = System.currentTimeMillis() + 20_000L
            val replayedCalls = mutableSetOf<String>()
            while (currentCoroutineContext().isActive) {
                // Before sync the wait ends at the earlier of the sync deadline and the next
                // renewal; on start that is min(10 s, 20 s) = 10 s. After sync only renewal bounds
                // it.
                val eventDeadline = if (synced) lastAuthConfirmation else minOf(syncDeadline, lastAuthConfirmation)
                // Yields null on timeout or when the channel is closed.
                val message = select<Any?> {
                    updates.onReceiveCatching { it.getOrNull() }
                    // Clamped to at least 1 ms so an already-passed deadline still yields a prompt
                    // timeout instead of a non-positive wait.
                    onTimeout(max(1L, eventDeadline - System.currentTimeMillis())) { null }
                }
                if (message == null) {
                    // Timeout or a closed channel before sync completes ends this attempt; after
                    // sync it just falls through to the renewal check.
                    if (!synced) throw DoorFailure.Unavailable()
                } else if (message is DoorMessage) {
                    // Calls still ringing during the replay before sync complete are recorded
                    // here.
                    if (!synced) message.ringingCall?.let { replayedCalls.add(it.callID) }
                    if (message.type == "sync_complete") {
                        // Alert and mute state survives only for calls the replay showed as still
                        // ringing.
                        alertedCalls.retainAll(replayedCalls)
                        mutedCalls.retainAll(replayedCalls)
                        synced = true
                        mutable.value = mutable.value.copy(
                            title = if (mutable.value.callID != null) "Front door call" else "You're connected",
                            subtitle = "Ready for front door calls. The background listener stays connected when this screen closes.",
                            busy = true,
                            disableActions = false,
                        )
                    }
                    calls.onMessage(message)
                    // Runs after calls.onMessage, so the coordinator sees the hangup before local
                    // alert state is cleared.
                    if (message.type == "hangup") clearCall(message.callID)
                }
                // Renewal runs every 20 s even while messages keep arriving; a failed socket
                // renewal ends the attempt.
                if (System.currentTimeMillis() >= lastAuthConfirmation) {
                    sessions.accessToken()
                    val confirmedAccount = protected_ { client.account(it) }
                    token = sessions.accessToken()
                    if (!confirmedAccount.admin) client.confirmNetwork(token)
                    if (!socket.renewAuthorization(token)) throw DoorFailure.Unavailable()
                    refreshPush()
                    lastAuthConfirmation = System.currentTimeMillis() + 20_000L
                }
            }
        } finally { socket.close(); updates.cancel(); withContext(NonCancellable) {
                calls.setAccess(available = false, canAnswer = false)
            } }
    }

}
