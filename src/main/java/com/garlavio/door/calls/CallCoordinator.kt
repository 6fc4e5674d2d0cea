/*
 * Runs one incoming door call at a time: it reacts to server messages, loads a camera image that
 * expires after a set time, and sends an answer-and-open command, publishing each step as a
 * CallViewState on a StateFlow. The mutable fields are read and written under one Mutex. A
 * generation counter rises whenever a call starts or is cleared, so coroutines launched earlier
 * can tell their call is stale and drop their results. After a fresh connection, ringing call IDs
 * are collected until "sync_complete"; then a call the server did not report is ended and command
 * IDs are pruned. Network work runs outside the lock, and the state is checked again afterwards.
 */
package com.garlavio.door.calls

import com.garlavio.door.core.DoorCall
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.DoorOpenResult
import com.garlavio.door.core.validCallID
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowMillis, newCommandID and validateImage can be swapped for other implementations. onFailure is
 * called outside the lock, and only for failures that still belong to the selected call.
 */
class CallCoordinator(
    private val scope: CoroutineScope,
    internal val backend: CallBackend,
    private val commands: DoorCommandStore,
    internal val nowMillis: () -> Long = currentTimeMillis,
    private val newCommandID: () -> String = newOpaqueId,
    private val validateImage: (ByteArray) -> Boolean = ::validJpeg,
    private val onFailure: suspend (Throwable) -> Unit = { },
) {
    // Guards every var below as well as writes to _state. clearCallLocked assumes the caller
    // already holds it.
    internal val mutex = Mutex()
    internal val _state = MutableStateFlow(CallViewState())
    val state: StateFlow<CallViewState> = _state.asStateFlow()

    // Each call start and each clear adds one. Work captures the value when it starts and compares
    // it again under the lock before applying results.
    internal var generation = 0L
    private var authorized = false
    private var connected = false
    private var imageRequest: Job? = null
    private var imageExpiry: Job? = null
    private var commandInFlight = false
    // Holds the generation of a command that was still in flight when endCall cleared its call.
    // This lets a late success still mark that call as OPENED.
    private var endedCommandGeneration: Long? = null
    private var synchronizing = false
    // Holds the IDs of calls seen ringing while synchronizing is true.
    private val synchronizedCalls = linkedSetOf<String>()

    suspend fun onMessage(message: DoorMessage) {
        when {
            message.type == "sync_complete" -> {
                val ids = mutex.withLock {
                    if (!synchronizing) return@withLock null
                    synchronizing = false
                    synchronizedCalls.toSet().also { synchronizedCalls.clear() }
                } ?: return

                val activeID = mutex.withLock { _state.value.call?.callID }

                // The comparison is false only when a call is active and missing from the set.
                // With no active call, the let yields null and nothing ends. For example, ids
                // {"a"} with active "b" ends "b".
                if (activeID?.let(ids::contains) == false) endCall(activeID)
                commands.retainOnly(ids)
            }
            message.ringingCall != null -> {
                // ringingCall is computed on each read, so it is read once here.
                val call = message.ringingCall ?: return
                // IDs are recorded only during synchronization. beginCall then runs either way.
                mutex.withLock { if (synchronizing) synchronizedCalls += call.callID }
                beginCall(call)
            }
            // A snapshot in any state other than "ringing" counts as the call ending remotely.
            message.type == "hangup" || (message.type == "call_snapshot" && message.state != "ringing") ->
                message.callID?.let { endCall(it, CallEndPolicy.remote(message.state)) }
        }
    }

    // Synchronization restarts only on a change from disconnected to connected and authorized.
    // Losing either flag clears the call, and the status text depends on whether authorization
    // remains.
    suspend fun setAccess(connected: Boolean, authorized: Boolean) = mutex.withLock {
        val wasConnected = this.connected
        this.connected = connected
        this.authorized = authorized
        if (connected && authorized) {
            if (!wasConnected) {
                synchronizing = true
                synchronizedCalls.clear()
            }
        } else {
            synchronizing = false
            synchronizedCalls.clear()
            clearCallLocked(if (authorized) "Disconnected. Call actions paused." else "Access unavailable. Call actions paused.")
        }
    }

    suspend fun beginSynchronization() = mutex.withLock {
        synchronizing = true
        synchronizedCalls.clear()
    }

    suspend fun beginCall(call: DoorCall) {
        // Invalid IDs are dropped before the lock is taken.
        if (!validCallID(call.callID)) return

        mutex.withLock {
            if (!connected || !authorized || commandInFlight) return
            // A repeat of the same call is ignored while its image is loading, once an image is
            // shown, or after the call has ended. In those cases the generation is not bumped.
            if (_state.value.call?.callID == call.callID &&
                (imageRequest?.isActive == true || _state.value.image != null || _state.value.ended != null)) {
                return
            }
            // Raising the generation makes any earlier image job fail its checks, even if cancel
            // arrives too late.
            generation += 1; endedCommandGeneration = null

            val current = generation
            imageRequest?.cancel()
            imageExpiry?.cancel()

            val deadline = nowMillis() + IMAGE_TTL_MILLIS
            // Keeps the existing state when the call ID matches; otherwise it starts from a fresh
            // CallViewState.
            _state.value = (_state.value.takeIf { it.call?.callID == call.callID } ?: CallViewState(call))
                .copy(call = call, image = null, imageExpiresAtMillis = null, status = "Loading the current camera image…")

            imageRequest = scope.launch {
                var image: ByteArray? = null
                var failure: Throwable? = null
                try {
                    // Up to three capture attempts with backoff, all bounded by the image deadline.
                    for (attempt in 0..2) {
                        currentCoroutineContext().ensureActive()
                        val stillSelected = mutex.withLock {
                            current == generation && connected && authorized && _state.value.call?.callID == call.callID
                        }
                        // This is the time left before the shared deadline, which was set to now
                        // plus 60000 ms.
                        val delayMs = deadline - nowMillis()
                        if (!stillSelected || delayMs <= 0) break
                        try {
                            image = withTimeout(delayMs) { fetchCallImage(this@CallCoordinator, call) }
                            break
                        } catch (error: DoorFailure.Unavailable) {
                            if (attempt == 2) throw error
                            val retryDelay = if (attempt == 0) 250L else 750L
                            // A retry is skipped when its wait would use up the time left. For
                            // example, after the second failure with 600 ms left, a 750 ms wait
                            // rethrows at once.
                            if (retryDelay >= deadline - nowMillis()) throw error
                            delay(retryDelay)
                        } catch (error: TimeoutCancellationException) {
                            // withTimeout throws this on its own timeout. ensureActive rethrows if
                            // the job itself was cancelled, so outside cancellation is not
                            // reported as an unavailable camera.
                            currentCoroutineContext().ensureActive()
                            failure = DoorFailure.Unavailable(); break
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation must propagate. Otherwise the broad catch below would treat it
                    // as a camera failure.
                    throw error
                } catch (error: Exception) {
                    failure = error
                }

                // This is set under the lock but read afterwards, so onFailure runs without
                // holding the mutex.
                var stillCurrent = false
                mutex.withLock {
                    if (current != generation || !connected || !authorized || _state.value.call?.callID != call.callID) {
                        return@withLock
                    }
                    stillCurrent = true

                    // A missing image, a past deadline, a false result from the validator, or an
                    // exception from it all lead to the "camera unavailable" status.
                    if (nowMillis() >= deadline || !runCatching { image?.let(validateImage) == true }.getOrDefault(false)) {
                        Notomo.report("camera_failed", "IncomingCall", failure)
                        _state.value = _state.value.copy(status = "Camera unavailable. No call alert was sent.")
                        return@withLock
                    }

                    // deadline minus the TTL gives the load start time. For example, start 1000,
                    // deadline 61000 and now 1700 give 700 ms, which is reported as slow.
                    val loadMillis = nowMillis() - (deadline - IMAGE_TTL_MILLIS)
                    if (loadMillis > 500) Notomo.report("camera_slow", "IncomingCall", elapsedMillis = loadMillis)
                    _state.value = _state.value.copy(image = image, imageExpiresAtMillis = deadline, status = "Current camera image ready.")
                    imageExpiry?.cancel()
                    // The expiry job receives the same generation and call, so it can tell if it
                    // has become stale.
                    imageExpiry = scope.launch { awaitImageExpiry(this@CallCoordinator, deadline, current, call) }
                }
                if (stillCurrent) failure?.let { onFailure(it) }
            }
        }
    }

    suspend fun answerAndOpen(expectedCallID: String? = null): DoorOpenResult? {
        // Phase one checks the preconditions. A missing expiry counts as 0, so it is treated as
        // expired.
        val (callID, commandGeneration) = mutex.withLock {
            val call = _state.value.call
            if (call == null || expectedCallID?.let { it != call.callID } == true || !connected || !authorized || !_state.value.mayAlert ||
                (_state.value.imageExpiresAtMillis ?: 0L) <= nowMillis()) return null
            call.callID to generation
        }

        // The ID comes before sending, so the failure text can direct a retry to this saved
        // command ID.
        val commandID = try {
            commands.getOrCreate(callID, newCommandID)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Notomo.report("door_open_failed", "IncomingCall", error); throw error
        }

        // The lock was released during the lookup, so everything is checked again. Setting
        // commandInFlight also blocks new calls in beginCall and a second concurrent send.
        mutex.withLock {
            if (!connected || !authorized || commandGeneration != generation ||
                _state.value.call?.callID != callID ||
                !_state.value.mayAlert || commandInFlight) {
                return null
            }
            commandInFlight = true
            _state.value = _state.value.copy(
                status = "Sending door command…",
                commandInFlight = true,
                commandResult = null,
            )
        }

        try {
            val response = backend.answerAndOpen(callID, commandID)

            // Success requires the response to echo both IDs, report state "completed" and reach
            // stage "dtmf_sent".
            val succeeded = response.callID == callID && response.commandID == commandID &&
                response.state == "completed" && response.stage == "dtmf_sent"

            if (!succeeded) {
                Notomo.report("door_open_failed", "IncomingCall")
                mutex.withLock {
                    // If the generation moved on, clearCallLocked has already reset the flag, and
                    // it must not be cleared for a newer command.
                    if (commandGeneration == generation) commandInFlight = false
                    if (commandGeneration == generation && _state.value.call?.callID == callID) {
                        _state.value = _state.value.copy(
                            status = "Door command result is unconfirmed. Retry with the saved command ID.",
                            commandInFlight = false,
                        )
                    }
                }
                return null
            }

            mutex.withLock {
                if (commandGeneration == generation) commandInFlight = false
                val state = _state.value
                if (commandGeneration == generation && state.call?.callID == callID) {
                    _state.value = state.copy(
                        ended = CallEnd(callID, CallEnding.OPENED),
                        image = null,
                        imageExpiresAtMillis = null,
                        status = response.detail.ifBlank { response.state },
                        commandInFlight = false,
                        commandResult = response,
                    )
                } else if (endedCommandGeneration == commandGeneration && state.ended?.callID == callID) {
                    _state.value = state.copy(ended = CallEnd(callID, CallEnding.OPENED))
                }
                // The kept generation is used at most once.
                if (endedCommandGeneration == commandGeneration) endedCommandGeneration = null
            }

            return response
        } catch (error: CancellationException) {
            // On cancellation only the in-flight flags are reset, and the status is left
            // unchanged.
            mutex.withLock {
                if (commandGeneration == generation) commandInFlight = false
                if (commandGeneration == generation && _state.value.call?.callID == callID) {
                    _state.value = _state.value.copy(commandInFlight = false)
                }
            }
            throw error
        } catch (error: Exception) {
            val selected = mutex.withLock {
                if (commandGeneration == generation) commandInFlight = false
                if (commandGeneration == generation && _state.value.call?.callID == callID) {
                    _state.value = _state.value.copy(
                        status = "Door command result is unconfirmed. Retry with the saved command ID.",
                        commandInFlight = false,
                    )
                }
                commandGeneration == generation
            }
            // Failures of a command whose call was replaced are neither reported nor forwarded.
            if (!selected) return null
            Notomo.report("door_open_failed", "IncomingCall", error)
            onFailure(error); return null
        }
    }

    // Takes effect only for the shown call before it has ended. The call stays selected and the
    // generation is unchanged; only the image work stops.
    suspend fun decline(callID: String) = mutex.withLock {
        if (_state.value.call?.callID == callID && _state.value.ended == null) {
            imageRequest?.cancel()
            imageExpiry?.cancel()
            _state.value = _state.value.copy(ended = CallEnd(callID, CallEnding.DECLINED), image = null, imageExpiresAtMillis = null)
        }
    }

    suspend fun endCall(callID: String, ending: CallEnding = CallEnding.ENDED) = mutex.withLock {
        if (_state.value.call?.callID == callID) {
            // An earlier ending, such as DECLINED, is kept rather than overwritten.
            val end = _state.value.ended ?: CallEnd(callID, ending)
            // Keeps the in-flight command's generation so its result can still mark the call as opened.
            val retainedCommandGeneration = generation.takeIf { commandInFlight }
            clearCallLocked("Call ended.")
            // This must follow clearCallLocked, which resets the field.
            endedCommandGeneration = retainedCommandGeneration
            _state.value = _state.value.copy(ended = end)
            commands.remove(callID)
        }
    }

    // Once the UI acknowledges this end, a late command result no longer changes it.
    suspend fun consumeEnd(ending: CallEnd) = mutex.withLock {
        if (_state.value.ended == ending) {
            endedCommandGeneration = null
        }
    }

    suspend fun clearForSignOut() = mutex.withLock {
        connected = false
        authorized = false
        clearCallLocked("Signed out.")
    }

    // Must be called with the mutex held. Raising the generation invalidates image jobs and
    // pending command results, while the end is kept so the UI can still show the outcome.
    private fun clearCallLocked(status: String) {
        endedCommandGeneration = null; generation += 1; commandInFlight = false
        imageRequest?.cancel(); imageRequest = null
        imageExpiry?.cancel(); imageExpiry = null
        // A call that had not ended yet is recorded as ENDED.
        val ended = _state.value.ended ?: _state.value.call?.let { CallEnd(it.callID, CallEnding.ENDED) }
        _state.value = CallViewState(ended = ended, status = status)
    }

    companion object {
        const val IMAGE_TTL_MILLIS = 60_000L
        const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

        /**
         * Checks the JPEG start-of-image and end-of-image markers. The minimum of 4 bytes keeps
         * both marker pairs in bounds and separate.
         */
        internal fun validJpeg(bytes: ByteArray) =
            bytes.size in 4..MAX_IMAGE_BYTES &&
                bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                bytes[bytes.lastIndex - 1] == 0xFF.toByte() && bytes.last() == 0xD9.toByte()
    }
}
