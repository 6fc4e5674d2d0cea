package com.garlavio.door

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.garlavio.door.calls.CallCoordinator
import com.garlavio.door.calls.DoorDecisionState
import com.garlavio.door.core.BrowserLogin
import com.garlavio.door.core.LobbyImageLease
import com.garlavio.door.push.DoorMessagingService
import com.garlavio.door.push.DoorNotifications
import com.garlavio.door.telemetry.Notomo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class DoorRuntime(context: Context) {
    private val application = context.applicationContext
    /**
     * SupervisorJob keeps one failing child from cancelling the collectors and restore loop;
     * Main.immediate runs inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val restored = CompletableDeferred<Unit>()
    private var foreground = false
    internal var consumedCallID: String? = null
    private var setupOffer: Pair<String, Long>? = null
    private var challengeID: String? = null
    private var login: Job? = null
    private var loginGeneration = 0L
    private var pushRegistrationJob: Job? = null
    private var notificationAnswerJob: Job? = null
    private var smsAvailableAt = 0L
    private var listenerActive = false
    private val mutedCalls = mutableSetOf<String>()
    private val decision = DoorDecisionState()
    private val settings = MutableStateFlow(ListeningSettings())
    val listeningSettings: StateFlow<ListeningSettings> = settings.asStateFlow()

    private val mutable = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    private val navigation = MutableStateFlow<String?>(null)
    val browserNavigation: StateFlow<String?> = navigation.asStateFlow()
    private val monitorLock = Mutex()
    private var monitoring: Job? = null
    internal val graph by lazy { DoorGraph.get(application) }
    private val client get() = graph.client
    private val files get() = graph.files
    private val sessions get() = graph.sessions
    private val browser by lazy { BrowserLogin(client, sessions) }
    private val lobbyLease = LobbyImageLease()
    private var lobbyJob: Job? = null
    private val usedEnrollmentRequests = mutableSetOf<String>()
    internal val notifications = DoorNotifications(application)
    internal val alertedCalls = mutableSetOf<String>()
    private val connectivity by lazy {
        application.getSystemService(ConnectivityManager::class.java)
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // ConnectivityManager callbacks arrive off the main thread, so the work is moved into
            // the main-thread scope.
            scope.launch {
                val closed = calls.reportConnectionLost()
                // The lobby is cleared here only when reportConnectionLost returns false.
                if (!closed) clearLobby()
            }
        }

        override fun onAvailable(network: Network) {
            scope.launch { refreshPush() }
        }
    }
    internal val calls by lazy {
        CallCoordinator(
            scope,
            CallBackendAdapter(this),
            graph.commands,
        )
    }
    private var restoring: Job? = null

    init {
        // Touches the DoorNotifications companion.
        DoorNotifications
        connectivity.registerDefaultNetworkCallback(networkCallback)
        scope.launch {
            calls.state.collect { call ->
                val callState = when (call.phase) {
                    // Idle emissions never overwrite the last call fields on screen.
                    CallPhase.Idle -> return@collect
                    CallPhase.Ringing -> "ringing"
                    CallPhase.Connecting -> "connecting"
                    CallPhase.Connected -> "connected"
                    CallPhase.Ending -> "ending"
                    CallPhase.Ended -> "ended"
                    CallPhase.Failed -> "failed"
                }
                // Without a gateway state, a connected call leaves the screen untouched; every
                // other phase shows its own label instead.
                val gatewayState = call.gatewayState ?: run {
                    if (call.phase == CallPhase.Connected) return@collect
                    callState
                }
                mutable.value = mutable.value.copy(
                    connectedCallID = call.callID.takeIf { call.phase == CallPhase.Connected },
                    callerName = call.displayName,
                    callerAvatar = call.avatarUrl,
                    callState = gatewayState,
                    callMicrophoneMuted = call.microphoneMuted,
                    callCanAnswer = call.actionNonce?.let {
                        // Answering is offered only when a nonce is present, no remote action is
                        // pending, and the call is ringing or has failed.
                        call.remoteAction == null && call.phase in setOf(
                            CallPhase.Ringing,
                            CallPhase.Failed,
                        )
                    } ?: false,
                )
            }
        }
        scope.launch {
            // The epoch is captured once, so identity emissions after any authorization change are
            // ignored for this runtime's lifetime, as are null identities.
            var observedEpoch = sessions.authorizationEpoch
            sessions.identity.collect { identity ->
                    if (identity == null || sessions.authorizationEpoch != observedEpoch) return@collect
                    DoorMessagingService.identityChanged(
                        application,
                        identity.userID,
                    )
                    startMonitor()
                }
        }
        restoring = scope.launch { restoreAndMonitor() }
    }

    private suspend fun restoreAndMonitor() {
        var identityUnavailable: LocalIdentityUnavailable? = null
        // Generic failures retry every 3 seconds until the coroutine is cancelled; only
        // LocalIdentityUnavailable ends the loop with a failure screen.
        while (currentCoroutineContext().isActive) {
            try {
                val identity = sessions.restore()
                if (identity != null) {
                    if (foreground && ListeningPreferences.enabled(application)) startListening()
                    startMonitor()
                } else {
                    graph.push.disable()
                }
                // Completed whether or not an identity was restored, so waiters proceed after the
                // first conclusive attempt.
                restored.complete(Unit)
                return
            } catch (exception: LocalIdentityUnavailable) {
                identityUnavailable = exception
                break
            } catch (exception: Exception) {
                handleSignInFailure(exception) {
                    Notomo.report("signin_failed", "SignIn", it)
                    mutable.value = ScreenState("Saved sign-in unavailable", "Unlock your device. Your sign-in is preserved and will retry automatically.")
                }
                delay(3_000)
            }
        }
        // Leaving the loop without a failure means the coroutine was cancelled.
        val failure = identityUnavailable ?: return
        Notomo.report("signin_failed", "SignIn", failure)
        mutable.value = ScreenState("Restore your sign-in", "The saved key is unavailable. Ask for a new administrator QR or use your passkey.")
        restored.complete(Unit)
    }

    private fun interruptRestoration() {
        restoring?.cancel()
        // Waiters on restored are released even when restoration is cancelled; completing an
        // already completed deferred has no effect.
        restored.complete(Unit)
    }

    fun foreground(active: Boolean) {
        foreground = active
        // Leaving the foreground drops the lobby, and settings are refreshed in both directions.
        if (!active) clearLobby()
        refreshSettings()
        // Listening starts only in the foreground, with a signed-in identity and listening enabled
        // in preferences.
        if (!active || sessions.identity.value == null) return
        if (ListeningPreferences.enabled(application)) startListening()
    }

    fun refreshSettings() {
        settings.value = ListeningSettings.read(application, listenerActive)
    }

    fun retryPushSetup() {
        // Forces a push refresh even when one would otherwise be skipped.
        refreshPush(force = true)
    }
}
