package com.garlavio.door

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.LobbyImageLease
import com.garlavio.door.push.DoorNotifications
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

class DoorRuntime(
    val applicationContext: Context,
    private val scope: CoroutineScope,
) {
    private val notifications = DoorNotifications(applicationContext)
    private val mutable = MutableStateFlow(ScreenState())
    private val navigation = MutableStateFlow<String?>(null)
    private val alertedCalls = alertedCallIds(applicationContext).toMutableSet()
    private val mutedCalls = mutedCallIds(applicationContext).toMutableSet()
    private val lobbyLease = LobbyImageLease()
    private var lobbyJob: Job? = null
    private var monitoring: Job? = null
    private var setupOffer: Pair<String, Long>? = null

    fun refreshCamera() {
        val activeCall = calls.state.value.call
        if (activeCall != null) {
            scope.launch { calls.beginCall(activeCall) }
            return
        }
        // The loading guard keeps a second request from starting while one is in flight.
        if (!foreground || sessions.identity.value == null || mutable.value.lobbyLoading) return
        clearLobby()
        val authorization = sessions.authorizationEpoch
        // The lease is tied to the authorization epoch, so a result from before a re-authorization
        // is discarded.
        val issued = lobbyLease.begin(authorization)
        mutable.value = mutable.value.copy(lobbyLoading = true)
        // The result only applies while the app is visible, signed in, idle and the lease is unchanged.
        fun current() =
            foreground &&
                sessions.identity.value != null &&
                calls.state.value.call == null &&
                lobbyLease.isCurrent(issued, sessions.authorizationEpoch)
        val loading =
            scope.launch {
                val startedAt = SystemClock.elapsedRealtime()
                val slowWatch = launch { slowLoadWatch(startedAt) }
                // The timeout catch must stay above the CancellationException catch because
                // TimeoutCancellationException is a subclass and would otherwise be rethrown
                // silently.
                try {
                    val bytes =
                        withTimeout(18_000) {
                            sessions.lobbyBytes()
                        }
                    // A cancel that arrives after the fetch returns stops here, before any state
                    // is written.
                    ensureActive()
                    if (!current()) return@launch
                    // Reading only the bounds first rejects oversized images before any pixels are
                    // allocated.
                    val metadata = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, metadata)
                    // The area cap is tighter than the side limits. 4,000 × 4,000 = 16,000,000
                    // passes, but 4,096 × 4,096 = 16,777,216 fails.
                    if (
                        metadata.outWidth !in 1..4_096 ||
                            metadata.outHeight !in 1..4_096 ||
                            metadata.outWidth.toLong() * metadata.outHeight.toLong() > 16_000_000L
                    ) {
                        throw DoorFailure.InvalidResponse()
                    }
                    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw DoorFailure.InvalidResponse()
                    // The full decode only proves the bytes are a valid image. The state keeps the
                    // bytes, so the bitmap is released at once.
                    image.recycle()
                    slowWatch.cancel()
                    mutable.value = mutable.value.copy(lobbyLoading = false, lobbyBytes = bytes)
                    // The image is shown for one minute, then cleared if the same lease still
                    // applies.
                    delay(60_000)
                    if (current()) {
                        lobbyLease.clear()
                        mutable.value = mutable.value.copy(lobbyLoading = false, lobbyBytes = null)
                    }
                } catch (timeout: TimeoutCancellationException) {
                    if (current()) {
                        Notomo.report("camera_failed", "Lobby", timeout)
                        mutable.value =
                            mutable.value.copy(
                                lobbyLoading = false,
                                lobbyBytes = null,
                                lobbyUnavailable = "Could not load the lobby camera.",
                            )
                    }
                } catch (error: CancellationException) {
                    // Rethrowing keeps cancellation from reaching the generic handler and being
                    // reported as a camera failure.
                    throw error
                } catch (failure: Exception) {
                    if (current()) {
                        Notomo.report("camera_failed", "Lobby", failure)
                        mutable.value =
                            mutable.value.copy(
                                lobbyLoading = false,
                                lobbyBytes = null,
                                lobbyUnavailable = "Could not load the lobby camera.",
                            )
                    }
                } finally {
                    slowWatch.cancel()
                }
            }
        // The job is kept so that clearLobby can cancel it.
        lobbyJob = loading
    }

    private fun clearLobby() {
        lobbyLease.clear()
        lobbyJob?.let { it.cancel() }
        lobbyJob = null
        mutable.value = mutable.value.copy(lobbyLoading = false, lobbyBytes = null, lobbyUnavailable = "")
    }

    fun signOut() {
        // Clearing synchronously ensures an in-flight lobby load cannot publish after sign-out
        // starts.
        clearLobby()
        interruptRestoration()
        cancelLogin()
        monitoring?.cancel()
        setupOffer = null
        navigation.value = null
        stopListening()
        scope.launch {
            notifications.clearAll()
            alertedCalls.clear()
            mutedCalls.clear()
            calls.clearForSignOut()
            try {
                sessions.signOut()
                // The state resets only when sign-out persists. Local call data is cleared either
                // way.
                mutable.value = ScreenState()
            } catch (error: Exception) {
                Notomo.report("ui_problem", "Settings", error)
                mutable.value =
                    ScreenState(
                        authFailure = "Sign-out could not be saved",
                        authFailureHint = "Unlock your device and retry sign-out.",
                    )
            }
        }
    }

    private var foreground = false
}
