/*
 * Runs the door app's screen logic: one main-thread scope drives a single ScreenState flow that
 * the UI collects, plus a browser-navigation flow and a listening-settings flow. Sign-in runs as
 * one replaceable login job, through browser passkey polling, QR enrollment or an SMS code, and
 * succeeds by calling startListening and startMonitor. startMonitor replaces the monitor job under
 * a mutex, and monitorOnce holds the event socket, waits up to 10 seconds for sync, then
 * re-confirms authorization every 20 seconds. API calls go through protected, which retries token
 * and network failures and discards results once sessions.authorizationEpoch changes, the same
 * epoch that gates notification actions and the lobby camera lease.
 */
package com.garlavio.door

import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import com.garlavio.door.calls.CallCoordinator
import com.garlavio.door.calls.CallEnd
import com.garlavio.door.calls.CallEnding
import com.garlavio.door.calls.DoorDecisionState
import com.garlavio.door.core.BrowserLogin
import com.garlavio.door.core.DeviceDetails
import com.garlavio.door.core.DeviceEnrollment
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.LobbyImageLease
import com.garlavio.door.core.validDeviceName
import com.garlavio.door.push.DoorNotifications
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DoorRuntime — the store for Door.
 *
 * Holds a single StateFlow<ScreenState> that the Activity collects.
 * SessionManager holds the durable session truth; its identity is read
 * when a failure screen is built.
 */
class DoorRuntime(context: Context) {
    /**
     * Only the application context is kept, so the runtime never holds on to the Context passed to
     * the constructor.
     */
    internal val application = context.applicationContext
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Dispatchers.Main.immediate runs every state change on the main thread, without a re-dispatch
     * when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Completed when restoration succeeds, when the saved key proves unavailable, or when a new
     * sign-in interrupts it. Completing it again does nothing, so those paths can overlap safely.
     */
    internal val restored = CompletableDeferred<Unit>()
    internal var foreground = false
    /**
     * Records the call whose end the user has already dismissed in consumeCallEnd.
     */
    internal var consumedCallID: String? = null
    /**
     * Holds the passkey setup URL and its wall-clock expiry in milliseconds, set 60 seconds after
     * a successful SMS verification.
     */
    private var setupOffer: Pair<String, Long>? = null
    /**
     * Set by sendCode and required by verifyCode. It is cleared only after a verified code has
     * been accepted.
     */
    private var challengeID: String? = null
    private var login: Job? = null
    /**
     * Incremented by cancelLogin and by each verifyCode. A verification only commits while its
     * captured value is still current.
     */
    private var loginGeneration = 0L
    private var pushRegistrationJob: Job? = null
    private var notificationAnswerJob: Job? = null
    /**
     * Wall-clock time before which sendCode ignores requests.
     */
    private var smsAvailableAt = 0L
    internal var listenerActive = false
    internal val mutedCalls = mutableSetOf<String>()
    internal val decision = DoorDecisionState()
    private val settings = MutableStateFlow(ListeningSettings())
    val listeningSettings: StateFlow<ListeningSettings> = settings.asStateFlow()

    internal val mutable = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    private val navigation = MutableStateFlow<String?>(null)
    val browserNavigation: StateFlow<String?> = navigation.asStateFlow()
    /**
     * Serializes startMonitor so that two quick calls cannot each cancel the old job and then each
     * launch a new monitor.
     */
    private val monitorLock = Mutex()
    internal var monitoring: Job? = null
    internal val graph by lazy { DoorGraph.get(application) }
    internal val client get() = graph.client
    private val files get() = graph.files
    internal val sessions get() = graph.sessions
    private val browser by lazy { BrowserLogin(client, sessions) }
    private val lobbyLease = LobbyImageLease()
    private var lobbyJob: Job? = null
    private var loadedNotices = false
    /**
     * Enrollment request IDs already attempted by this runtime. A request ID is added before the
     * network call, so even a failed attempt uses it up.
     */
    private val usedEnrollmentRequests = mutableSetOf<String>()
    internal val notifications = DoorNotifications(application)
    internal val alertedCalls = mutableSetOf<String>()
    private val connectivity by lazy {
        application.getSystemService(ConnectivityManager::class.java)
    }
    /**
     * Losing the default network is handed to handleNetworkLost. Regaining one attempts a
     * non-forced push refresh, which is skipped while an earlier registration is still running.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            scope.launch {
                handleNetworkLost()
            }
        }

        override fun onAvailable(network: Network) {
            scope.launch { refreshPush() }
        }
    }
    /**
     * Created lazily on first use, which happens inside the init collectors below.
     */
    internal val calls by lazy {
        CallCoordinator(
            scope,
            DoorRuntimeCallBackend(this),
            graph.commands,
        )
    }
    private var restoring: Job? = null

    /**
     * The network callback stays registered for the life of this object. The two collectors and
     * restoration all start on the same scope.
     */
    init {
        connectivity.registerDefaultNetworkCallback(networkCallback)
        scope.launch {
            // Each call state updates the lobby, the decision, the ringing notification and the
            // call fields on screen.
            calls.state.collect(CallViewStateCollector(this@DoorRuntime))
        }
        scope.launch {
            // The epoch is captured once and kept current by IdentityCollector: a sign-out or an
            // authorization change resets call and lobby state, and a new identity restarts
            // listening and monitoring.
            sessions.identity.collect(IdentityCollector(this@DoorRuntime, sessions.authorizationEpoch))
        }
        restoring = scope.launch { restoreAndMonitor() }
    }

    /**
     * Retries restoration every 3 seconds while it fails with an ordinary exception, showing a
     * preserved-sign-in screen each time. LocalIdentityUnavailable stops the retries and shows the
     * restore screen instead. Success completes restored and returns. Example: restore throws, the
     * screen updates, there is a 3 s delay, and then restore runs again.
     */
    private suspend fun restoreAndMonitor() {
        var identityUnavailable: LocalIdentityUnavailable? = null
        while (currentCoroutineContext().isActive) {
            try {
                val identity = sessions.restore()
                if (identity != null) {
                    // Listening only resumes when the app is visible and the user left it enabled.
                    // startMonitor itself does nothing unless the listener service is already
                    // attached.
                    if (foreground && ListeningPreferences.enabled(application)) startListening()
                    startMonitor()
                } else {
                    // With no saved identity, push delivery is turned off.
                    graph.push.disable()
                }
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

    /**
     * Stops the restoration retry loop and releases anyone waiting on restored, so a new sign-in
     * does not race a background restore.
     */
    private fun interruptRestoration() {
        restoring?.cancel()
        restored.complete(Unit)
    }

    /**
     * Leaving the foreground drops the lobby image. Returning with a signed-in identity and
     * listening enabled restarts the listener.
     */
    fun foreground(active: Boolean) {
        foreground = active
        if (!active) clearLobby()
        refreshSettings()
        if (!active || sessions.identity.value == null) return
        if (ListeningPreferences.enabled(application)) startListening()
    }

    fun refreshSettings() {
        settings.value = ListeningSettings.read(application, listenerActive)
    }

    fun retryPushSetup() {
        refreshPush(force = true)
    }

    /**
     * Does nothing when there is no identity or listening is disabled. The epoch is captured at
     * launch so that the push layer can tie the registration to the current authorization.
     */
    private fun refreshPush(force: Boolean = false) {
        // A registration that is still running is left alone.
        if (pushRegistrationJob?.isActive == true) return
        sessions.identity.value ?: return
        if (!ListeningPreferences.enabled(application)) return
        val epoch = sessions.authorizationEpoch
        pushRegistrationJob = scope.launch { graph.push.refresh(epoch, force) }
    }

    /**
     * Persists the enabled flag before starting the service, then asks listener recovery to match
     * it. If the service cannot start, only the detail line changes; the push refresh is still
     * forced.
     */
    fun startListening() {
        sessions.identity.value ?: return
        ListeningPreferences.setEnabled(application, true)
        ListenerRecovery.reconcile(application)
        if (!DoorListeningService.start(application)) {
            Notomo.report("call_failed", "Settings")
            mutable.value = mutable.value.copy(detail = "Open the app and enable background calling to resume the listener.")
        }
        refreshPush(true)
        refreshSettings()
    }
    /**
     * The pending answer-from-notification wait is cancelled first, so it cannot act after
     * listening has been disabled.
     */
    fun stopListening() {
        notificationAnswerJob?.cancel()
        ListeningPreferences.setEnabled(application, false)
        ListenerRecovery.reconcile(application)
        graph.push.disable()
        DoorListeningService.stop(application)
        listenerStopped()
    }
    /**
     * The flag must be set before startMonitor, because startMonitor returns immediately while
     * listenerActive is false.
     */
    fun listenerAttached() {
        listenerActive = true
        refreshSettings()
        if (sessions.identity.value != null) startMonitor()
    }
    /**
     * Cancels the monitor and marks calls as neither connected nor authorized. The visible call ID
     * is cleared at the same time.
     */
    fun listenerStopped() {
        clearLobby()
        listenerActive = false
        monitoring?.cancel()
        notifications.clearAll()
        scope.launch { calls.setAccess(false, false) }
        mutable.value = mutable.value.copy(connecting = false, callID = null)
        refreshSettings()
    }

    /**
     * Acts only when the given ending equals the one on screen, so a stale dismissal cannot clear
     * a newer call end.
     */
    fun consumeCallEnd(ending: CallEnd) {
        if (mutable.value.callEnd != ending) return
        consumedCallID = ending.callID
        scope.launch { calls.consumeEnd(ending) }
        mutable.value = mutable.value.copy(callEnd = null)
    }

    /**
     * Proceeds only when decision.dismiss accepts the call. The screen shows the declined ending
     * before the network decline is sent.
     */
    fun declineCall() {
        val call = calls.state.value.call?.callID ?: return
        if (!decision.dismiss(call)) return
        silenceCall(call, sessions.authorizationEpoch)
        mutable.value = mutable.value.copy(callEnd = CallEnd(call, CallEnding.DECLINED))
        scope.launch { calls.decline(call) }
    }

    /**
     * Notifications from an earlier authorization epoch are ignored. A matching notification is
     * silenced even when its call is no longer the active one.
     */
    fun declineNotification(callID: String, ownerEpoch: Long) {
        if (ownerEpoch != sessions.authorizationEpoch) return
        silenceCall(callID, ownerEpoch)
        if (calls.state.value.call?.callID == callID) declineCall()
    }

    /**
     * A new answer request replaces any earlier wait. The wait receives the deadline and epoch so
     * it can judge whether it is still valid.
     */
    fun answerNotification(callID: String, ownerEpoch: Long, deadline: Long) {
        if (ownerEpoch != sessions.authorizationEpoch || sessions.identity.value == null || !ListeningPreferences.enabled(application)) return
        silenceCall(callID, ownerEpoch)
        notificationAnswerJob?.cancel()
        notificationAnswerJob = scope.launch { AnswerNotificationWait(deadline, this@DoorRuntime, ownerEpoch, callID).run() }
    }

    /**
     * Muting is recorded locally and in the notification, and both are keyed by call ID.
     */
    fun silenceCall(callID: String, ownerEpoch: Long) {
        if (ownerEpoch != sessions.authorizationEpoch) return
        mutedCalls.add(callID)
        notifications.silence(callID, ownerEpoch)
    }

    fun preview(label: String) {}

    /**
     * Replaces any earlier login job. The browser request URL is published through
     * browserNavigation, and the job ends on the first successful exchange, on cancellation or on
     * a failure.
     */
    fun signIn() {
        cancelLogin()
        interruptRestoration()
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(status = "Continue in your browser", detail = "Approve your passkey, then return here. You can cancel at any time.", connecting = true)
                val request = browser.begin()
                navigation.value = request.browserURL
                // Poll once a second until the browser approval can be exchanged.
                while (isActive) {
                    if (browser.exchange(request)) {
                        startListening()
                        startMonitor()
                        return@launch
                    }
                    delay(1000)
                }
            } catch (failure: Exception) { handleSignInFailure(failure) { showFailure(it, "signin_failed", "SignIn") } }
        }
    }

    /**
     * Refreshes the settings first, so the permission state and the new detail text appear
     * together.
     */
    fun notificationPermission(allowed: Boolean) {
        refreshSettings()
        mutable.value = mutable.value.copy(
            detail = if (allowed) {
                "Call notifications are allowed. Background calling keeps the door listener connected."
            } else {
                "Notifications are off. Allow notifications in Android settings to hear incoming door calls."
            },
        )
    }

    /**
     * Completes administrator enrollment from the QR payload, then starts
     * live listening. Each enrollment request is attempted only once.
     */
    fun enrollDevice(qr: String) {
        // Ignored while any sign-in is connecting. Parse failures appear on screen without
        // touching the current session flow.
        if (mutable.value.connecting) return
        val enrollment = try { DeviceEnrollment.parse(qr) } catch (failure: Exception) {
            showFailure(failure, "signin_failed", "SignIn")
            return
        }
        // When browser.cancel() returns false, enrollment stops here without recording the request
        // ID.
        if (!browser.cancel()) return
        // Both a repeated request ID and a full set are refused. Example: after 256 distinct QRs,
        // even a new request ID shows "Request a new QR".
        if (usedEnrollmentRequests.size >= 256 || !usedEnrollmentRequests.add(enrollment.requestID)) {
            Notomo.report("signin_failed", "SignIn")
            mutable.value = mutable.value.copy(
                status = "Request a new QR",
                detail = "This enrollment was already attempted. Ask the administrator for a new QR.",
            )
            return
        }
        cancelLogin()
        interruptRestoration()
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(status = "Authorizing this tablet", detail = "Checking the administrator's one-use approval.", connecting = true)
                browser.enroll(enrollment)
                // A login cancelled while enroll was running stops here, before any sign-in state
                // is committed.
                ensureActive()
                setupOffer = null
                // This replaces the whole state, which drops codeRequested and connecting from any
                // earlier attempt.
                mutable.value = ScreenState(signedIn = true, status = "Tablet enrolled", detail = "Connecting to the clubhouse gateway.")
                startListening()
                startMonitor()
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    Notomo.report("signin_failed", "SignIn", wrapped)
                    mutable.value = mutable.value.copy(
                        status = "Enrollment could not finish",
                        detail = "Ask the administrator for a new QR. Check the connection and unlock the tablet before trying again.",
                        connecting = false,
                    )
                }
            }
        }
    }

    /**
     * Called once the UI has opened the URL, so the same navigation is not replayed.
     */
    fun browserOpened() {
        navigation.value = null
    }

    /** Browser handoff for adding this device's passkey. */
    fun setupPasskey() {
        // Delegated identities get no passkey handoff. A stored offer is used only while its
        // expiry is still in the future; otherwise the fixed sign-in address is used.
        if (sessions.identity.value?.delegated == true) return
        navigation.value = setupOffer?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: "https://builders.example/signin"
    }

    /** Stops any sign-in in progress and returns to the sign-in screen. */
    fun cancelLogin() {
        // When browser.cancel() refuses, nothing is torn down and the login keeps running.
        if (!browser.cancel()) return
        loginGeneration += 1
        // The previous generation is no longer current, so no pending
        // completion can commit.
        login?.cancel()
        login = null
        navigation.value = null
        mutable.value = mutable.value.copy(connecting = false)
    }

    /** Requests an SMS login code; a resend cooldown blocks duplicates. */
    fun sendCode(phone: String) {
        // Example: a send at time t blocks every further send until t + 60,000 ms. The cooldown is
        // set inside the job before the request is made, so it also holds after a failed request.
        if (System.currentTimeMillis() < smsAvailableAt) return
        cancelLogin()
        interruptRestoration()
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(connecting = true)
                smsAvailableAt = System.currentTimeMillis() + 60_000
                challengeID = client.startPhoneVerification(phone)
                mutable.value = mutable.value.copy(
                    status = "Check your text messages",
                    connecting = false,
                    codeRequested = true,
                    detail = "Enter the six-digit code. Returning members should use their saved passkey.",
                )
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    showFailure(wrapped, "signin_failed", "SignIn")
                }
            }
        }
    }

    /** Exchanges the SMS code for a member session and starts live listening. */
    fun verifyCode(code: String) {
        // Unlike the other sign-in paths, this one does not call cancelLogin or
        // interruptRestoration. It only replaces the login job and takes a new generation.
        val challenge = challengeID ?: return
        login?.cancel()
        val generation = ++loginGeneration
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(connecting = true)
                val verified = client.verifyPhone(challenge, code)
                ensureActive()
                // The predicate lets sessions commit the identity only if no later cancelLogin or
                // verifyCode has moved the generation on.
                sessions.accept(verified.identity) { generation == loginGeneration }
                challengeID = null
                // The setup URL is offered for 60 seconds, after which setupPasskey no longer uses
                // it.
                setupOffer = verified.passkeySetupURL?.let {
                    it to (System.currentTimeMillis() + 60_000)
                }
                // A fresh ScreenState drops codeRequested and connecting from the attempt that
                // just finished.
                mutable.value = ScreenState(signedIn = true)
                navigation.value = verified.passkeySetupURL
                startListening()
                startMonitor()
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    showFailure(wrapped, "signin_failed", "SignIn")
                    // The challenge is still open after a refusal, so the code field stays.
                    mutable.value = mutable.value.copy(codeRequested = challengeID != null)
                }
            }
        }
    }

    /**
     * During a call, this restarts the call's own video instead of loading a lobby snapshot.
     */
    fun refreshCamera() {
        val activeCall = calls.state.value.call
        if (activeCall != null) {
            scope.launch { calls.beginCall(activeCall) }
            return
        }
        // Skipped when the app is hidden, signed out, or a snapshot is already loading.
        if (!foreground || sessions.identity.value == null || mutable.value.lobbyLoading) return
        clearLobby()
        val authorization = sessions.authorizationEpoch
        // The issued lease ties this load to the current authorization. clearLobby or an epoch
        // change makes it stale.
        val issued = lobbyLease.begin(authorization)
        mutable.value = mutable.value.copy(lobbyLoading = true)
        // The result only applies while the app is visible, signed in, idle and the lease is unchanged.
        fun current() =
            foreground &&
                sessions.identity.value != null &&
                calls.state.value.call == null &&
                lobbyLease.isCurrent(issued, sessions.authorizationEpoch)
        lobbyJob =
            scope.launch {
                val startedAt = SystemClock.elapsedRealtime()
                // The slow-camera report runs beside the load. It is cancelled on success and
                // again in finally on every exit path.
                val slowWatch = launch { reportSlowCamera(startedAt) }
                try {
                    val bytes =
                        withTimeout(18_000) {
                            refreshCameraBytes()
                        }
                    ensureActive()
                    if (!current()) return@launch
                    // Reads only the dimensions first. Example: 4,000 × 4,000 is 16,000,000 pixels
                    // and passes, while 4,096 × 4,000 is 16,384,000 pixels and is rejected before
                    // a full decode.
                    val metadata = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, metadata)
                    if (
                        metadata.outWidth !in 1..4_096 ||
                            metadata.outHeight !in 1..4_096 ||
                            metadata.outWidth.toLong() * metadata.outHeight.toLong() > 16_000_000L
                    ) {
                        throw DoorFailure.InvalidResponse()
                    }
                    // The full decode only proves that the bytes form an image. The bitmap is
                    // recycled at once, and the raw bytes go into the state.
                    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw DoorFailure.InvalidResponse()
                    image.recycle()
                    slowWatch.cancel()
                    mutable.value = mutable.value.copy(lobbyLoading = false, lobbyImage = bytes)
                    // The snapshot stays visible for 60 seconds, then is cleared if this load is
                    // still current.
                    delay(60_000)
                    if (current()) {
                        lobbyLease.clear()
                        mutable.value = mutable.value.copy(lobbyLoading = false, lobbyImage = null)
                    }
                } catch (timeout: TimeoutCancellationException) {
                    if (current()) {
                        Notomo.report("camera_failed", "Lobby", timeout)
                        mutable.value =
                            mutable.value.copy(
                                lobbyLoading = false,
                                lobbyImage = null,
                                lobbyError = "Could not load the lobby camera.",
                            )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: Exception) {
                    if (current()) {
                        Notomo.report("camera_failed", "Lobby", failure)
                        mutable.value =
                            mutable.value.copy(
                                lobbyLoading = false,
                                lobbyImage = null,
                                lobbyError = "Could not load the lobby camera.",
                            )
                    }
                } finally {
                    slowWatch.cancel()
                }
            }
    }

    /**
     * Clearing the lease first makes current() false for any load still in flight, even before its
     * cancellation lands.
     */
    internal fun clearLobby() {
        lobbyLease.clear()
        lobbyJob?.cancel()
        lobbyJob = null
        mutable.value = mutable.value.copy(lobbyLoading = false, lobbyImage = null, lobbyError = "")
    }

    /**
     * Local work is torn down synchronously, and stopListening disables push and the service. The
     * stored session is cleared afterwards in a coroutine. If that fails, a retry screen replaces
     * the state.
     */
    fun signOut() {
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
                mutable.value = ScreenState()
            } catch (error: Exception) {
                Notomo.report("ui_problem", "Settings", error)
                mutable.value =
                    ScreenState(
                        status = "Sign-out could not be saved",
                        detail = "Unlock your device and retry sign-out.",
                    )
            }
        }
    }

    /**
     * Requires both the on-screen canOpen flag and decision.open. Setting canOpen to false
     * straight away means a second tap returns early.
     */
    fun openDoor() {
        val callID = calls.state.value.call?.callID ?: return
        if (!mutable.value.canOpen || !decision.open(callID)) return
        silenceCall(callID, sessions.authorizationEpoch)
        mutable.value = mutable.value.copy(canOpen = false)
        scope.launch {
            try {
                calls.answerAndOpen(callID)
            } catch (error: Exception) {
                showFailure(error)
            }
        }
    }

    /**
     * The device metadata and the loading text appear first. A null result triggers one forced
     * token refresh and a second lookup before the status is settled.
     */
    fun refreshDeviceDetails() {
        mutable.value = mutable.value.copy(deviceMetadata = graph.device.metadata(), deviceStatus = "Loading device details…")
        scope.launch {
            try {
                var details: DeviceDetails? = protected { fetchDeviceDetails(it) }
                if (details == null) {
                    // Retry once with a freshly refreshed access token.
                    sessions.accessToken(force = true)
                    details = protected { details(it) }
                }
                mutable.value = mutable.value.copy(
                    deviceDetails = details,
                    deviceStatus = if (details == null) "Device details are unavailable for this sign-in." else ""
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Notomo.report("api_error", "Settings", error)
                mutable.value = mutable.value.copy(
                    deviceStatus = "Device details could not load. Your sign-in is saved."
                )
            }
        }
    }

    /**
     * Invalid names never reach the network. The saved local name is the one the server returned,
     * not the input.
     */
    fun renameDevice(name: String) {
        if (!validDeviceName(name)) {
            Notomo.report("ui_problem", "Settings")
            mutable.value = mutable.value.copy(deviceStatus = "Enter a device name of 1 to 80 characters without control characters.")
            return
        }
        scope.launch {
            try {
                val details = protected { renameDeviceDetails(it, name) }
                graph.device.saveName(details.deviceName)
                mutable.value = mutable.value.copy(
                    deviceMetadata = graph.device.metadata(),
                    deviceStatus = "Device name saved.",
                    deviceDetails = details
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Notomo.report("api_error", "Settings", error)
                mutable.value = mutable.value.copy(deviceStatus = "The device name could not be saved. Try again.")
            }
        }
    }

    /**
     * cancelAndJoin waits for the old monitor's finally block, including its setAccess(false,
     * false), before a new monitor starts. Both conditions are checked again after taking the lock
     * because they may have changed in the meantime.
     */
    internal fun startMonitor() {
        if (!listenerActive) return
        scope.launch {
            monitorLock.withLock {
                monitoring?.cancelAndJoin()
                if (listenerActive && sessions.identity.value != null) {
                    monitoring = scope.launch { runMonitor(this) }
                }
            }
        }
    }

    // The long-running monitor that keeps the door event socket open,
    // renews authorization, and handles incoming messages.
    internal suspend fun monitorOnce() {
        val delegated = sessions.identity.value?.delegated == true
        mutable.value = ScreenState(
            status = "Connecting…",
            detail = "Checking your session and clubhouse presence.",
            signedIn = true,
            connecting = true,
            delegated = delegated,
        )
        sessions.accessToken()
        val account = protected { client.account(it) }
        var token = sessions.accessToken()
        if (!account.admin) client.confirmNetwork(token)
        refreshPush()
        // Holds up to 64 socket messages that have not been consumed yet.
        val updates = Channel<DoorMessage>(64)
        val socket = client.openEvents(token, DoorRuntimeSocketListener(updates))
        // Drops the alert, mute and notification kept for a call that has hung up.
        fun clearCall(callId: String?) {
            if (callId == null) return
            alertedCalls.remove(callId)
            mutedCalls.remove(callId)
            notifications.clear(callId)
        }
        try {
            calls.setAccess(connected = true, authorized = true)
            // The initial sync has to complete within this deadline.
            val syncDeadline = System.currentTimeMillis() + 10_000L
            var synced = false
            var lastAuthConfirmation = System.currentTimeMillis() + 20_000L
            val replayedCalls = mutableSetOf<String>()
            while (currentCoroutineContext().isActive) {
                val eventDeadline = if (synced) lastAuthConfirmation else minOf(syncDeadline, lastAuthConfirmation)
                // Yields null on timeout; a closed channel throws its close cause.
                val message = select<Any?> {
                    updates.onReceiveCatching { event(it) }
                    // A deadline already passed becomes a 1 ms timeout rather than zero or a
                    // negative value.
                    onTimeout(max(1L, eventDeadline - System.currentTimeMillis())) { result() }
                }
                if (message == null) {
                    // A timeout before sync completes ends this attempt; after
                    // sync it just falls through to the renewal check.
                    if (!synced) throw DoorFailure.Unavailable()
                } else if (message is DoorMessage) {
                    // Ringing calls seen before sync count as live. At sync_complete, alerts and
                    // mutes for any other calls are dropped.
                    if (!synced) message.ringingCall?.let { replayedCalls.add(it.callID) }
                    if (message.type == "sync_complete") {
                        alertedCalls.retainAll(replayedCalls)
                        mutedCalls.retainAll(replayedCalls)
                        synced = true
                        mutable.value = mutable.value.copy(
                            status = if (mutable.value.callID != null) "Front door call" else "You're connected",
                            detail = "Ready for front door calls. The background listener stays connected when this screen closes.",
                            signedIn = true,
                            connecting = false,
                        )
                    }
                    // Every message reaches the coordinator, including sync_complete, and hangups
                    // then clear local call traces.
                    calls.onMessage(message)
                    if (message.type == "hangup") clearCall(message.callID)
                }
                // Renewal re-checks the account and network, then pushes the new token to the open
                // socket. A refused renewal ends the attempt.
                if (System.currentTimeMillis() >= lastAuthConfirmation) {
                    sessions.accessToken()
                    val confirmedAccount = protected { client.account(it) }
                    token = sessions.accessToken()
                    if (!confirmedAccount.admin) client.confirmNetwork(token)
                    if (!socket.renewAuthorization(token)) throw DoorFailure.Unavailable()
                    refreshPush()
                    lastAuthConfirmation = System.currentTimeMillis() + 20_000L
                }
            }
        } finally {
            // Closing the socket and cancelling the channel stop further deliveries. The access
            // update runs under NonCancellable so it still completes when the monitor is being
            // cancelled.
            socket.close()
            updates.cancel()
            withContext(NonCancellable) {
                calls.setAccess(connected = false, authorized = false)
            }
        }
    }

    // Runs an action with a session token; retries up to three times on token expiry or
    // network loss, and disables access when the session is revoked.
    internal suspend fun <T> protected(action: suspend (String) -> T): T {
        // Example: on attempt 0 TokenExpired forces a token refresh, and on attempt 1 the action
        // succeeds and returns. Three TokenExpired failures in a row rethrow the last one. A
        // result that arrives after the epoch changed becomes Replaced.
        val epoch = sessions.authorizationEpoch
        try {
            var token = sessions.accessToken()
            repeat(3) { attempt ->
                if (sessions.authorizationEpoch != epoch) throw DoorFailure.Replaced()
                try {
                    val result = action(token)
                    if (sessions.authorizationEpoch != epoch) throw DoorFailure.Replaced()
                    return result
                } catch (expired: DoorFailure.TokenExpired) {
                    if (attempt == 2 || sessions.authorizationEpoch != epoch)
                        throw expired
                    token = sessions.accessToken(true)
                } catch (failure: DoorFailure.NetworkRequired) {
                    if (attempt == 2 || sessions.authorizationEpoch != epoch)
                        throw failure
                    client.confirmNetwork(token)
                }
            }
            throw DoorFailure.Unavailable()
        } catch (failure: Exception) {
            // Teardown runs only when revoke(epoch) returns true; otherwise the failure is
            // rethrown unchanged. The revoke can't be cancelled: the identity it clears cancels
            // the monitor, which may be the caller.
            if (failure is DoorFailure.Revoked && withContext(NonCancellable) { sessions.revoke(epoch) }) {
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
                scope.launch {
                    calls.setAccess(false, false)
                    showFailure(failure)
                    startMonitor()
                }
            }
            throw failure
        }
    }

    fun showFailure(
        failure: Exception,
        event: String = "api_error",
        path: String = "Lobby",
    ) {
        // Plain cancellations are not failures; timeouts are.
        if (failure is CancellationException && failure !is TimeoutCancellationException) return
        // Any lobby snapshot is dropped before the failure screen replaces the whole state.
        clearLobby()
        Notomo.report(event, path, failure)
        val keptSignedIn = sessions.identity.value != null
        // Only NetworkRequired gets its own title. Any DoorFailure supplies its own message as the
        // detail, and other exceptions get the preserved-sign-in text.
        val title = if (failure is DoorFailure.NetworkRequired) {
            "Connect to the clubhouse network"
        } else {
            "Connection paused"
        }
        val detail = (failure as? DoorFailure)?.message
            ?: "Your sign-in is preserved. The app will retry automatically."
        // Sign-in status and delegation are read from the identity at this moment. recoveryNeeded
        // is set only for SessionExpired.
        mutable.value = ScreenState(
            status = title,
            detail = detail,
            signedIn = keptSignedIn,
            recoveryNeeded = failure is DoorFailure.SessionExpired,
            delegated =
                keptSignedIn && sessions.identity.value?.delegated == true,
        )
    }
}
