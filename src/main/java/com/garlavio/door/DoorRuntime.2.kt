package com.garlavio.door

import android.content.Context
import com.garlavio.door.calls.CallEnd
import com.garlavio.door.calls.CallEnding
import com.garlavio.door.calls.DoorDecisionState
import com.garlavio.door.push.DoorNotifications
import com.garlavio.door.telemetry.Notomo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

internal class DoorRuntime(
    val application: Context,
    val graph: DoorGraph
) {
    private val scope = graph.scope
    val notifications = DoorNotifications(application)

    val mutable = MutableStateFlow(ScreenState())
    private val navigation = MutableStateFlow<String?>(null)
    var listenerActive = false
    var monitoring: Job? = null
    private var login: Job? = null
    private var notificationAnswerJob: Job? = null
    private var pushRegistrationJob: Job? = null
    private fun refreshPush(force: Boolean) {
        // A registration that is still running is left alone.
        if (pushRegistrationJob?.isActive == true) return
        sessions.identity.value ?: return
        if (!ListeningPreferences.enabled(application)) return
        // The epoch is read before launching, so the refresh stays tied to the authorization it
        // started under even if the session changes meanwhile.
        val epoch = sessions.authorizationEpoch
        pushRegistrationJob = scope.launch { graph.push.refresh(epoch, force) }
    }

    fun startListening() {
        sessions.identity.value ?: return
        ListeningPreferences.setEnabled(application, true)
        ListenerRecovery.reconcile(application)
        // A failed service start is reported and shown, but push and settings are still refreshed.
        if (!DoorListeningService.start(application)) {
            Notomo.report("call_failed", "Settings")
            mutable.value = mutable.value.copy(message = "Open the app and enable background calling to resume the listener.")
        }
        refreshPush(true)
        refreshSettings()
    }
    fun stopListening() {
        // A pending answer is cancelled before listening is disabled.
        notificationAnswerJob?.cancel()
        ListeningPreferences.setEnabled(application, false)
        ListenerRecovery.reconcile(application)
        graph.push.disable()
        DoorListeningService.stop(application)
        listenerStopped()
    }
    fun listenerAttached() { listenerActive = true; refreshSettings(); if (sessions.identity.value != null) startMonitor() }
    fun listenerStopped() {
        clearLobby(); listenerActive = false; monitoring?.cancel(); notifications.clearAll()
        scope.launch { calls.setAccess(false, false) }
        mutable.value = mutable.value.copy(showBrowser = false, incomingCall = null, answeredCall = null, isAnswering = false); refreshSettings()
    }

    var consumedCallID: String? = null
    /**
     * Only the ending currently on screen is consumed; a stale or repeated ending is ignored, so
     * its call ID is recorded once.
     */
    fun consumeCallEnd(ending: CallEnd) { if (mutable.value.callEnd != ending) return; consumedCallID = ending.callID; scope.launch { calls.consumeEnd(ending) }; mutable.value = mutable.value.copy(callEnd = null, isInCall = false) }

    val decision = DoorDecisionState()

    val mutedCalls = mutableSetOf<String>()
    fun declineCall() {
        val call = calls.state.value.call?.callID ?: return
        // dismiss returns false when this call already has a decision, so a second decline does
        // nothing.
        if (!decision.dismiss(call)) return
        silenceCall(call, sessions.authorizationEpoch)
        mutable.value = mutable.value.copy(callEnd = CallEnd(call, CallEnding.DECLINED), answeredCall = null, isAnswering = false, isInCall = false)
        scope.launch { calls.decline(call) }
    }

    fun declineNotification(callID: String, ownerEpoch: Long) {
        // Actions from a notification posted under an older authorization epoch are dropped.
        if (ownerEpoch != sessions.authorizationEpoch) return
        silenceCall(callID, ownerEpoch)
        // The active call is declined only when the notification refers to it.
        if (calls.state.value.call?.callID == callID) declineCall()
    }

    /**
     * Answering needs the current epoch, a signed-in identity and listening enabled.
     */
    fun answerNotification(callID: String, ownerEpoch: Long, deadline: Long) { if (ownerEpoch != sessions.authorizationEpoch || sessions.identity.value == null || !ListeningPreferences.enabled(application)) return
        // Any earlier answer is cancelled, so at most one answer runs at a time.
        silenceCall(callID, ownerEpoch); notificationAnswerJob?.cancel(); notificationAnswerJob = scope.launch { runAnswer(deadline, owner = ownerEpoch, callID = callID) } }

    fun silenceCall(callID: String, ownerEpoch: Long) { if (ownerEpoch != sessions.authorizationEpoch) return; mutedCalls.add(callID); notifications.silence(callID, ownerEpoch) }

    fun preview(label: String) {}

    fun signIn() {
        // Any earlier sign-in and restoration is stopped first, so only one login coroutine runs.
        cancelLogin(); interruptRestoration(); login = scope.launch {
            try {
                mutable.value = mutable.value.copy(title = "Continue in your browser", message = "Approve your passkey, then return here. You can cancel at any time.", showBrowser = true)
                val request = browser.begin(); navigation.value = request.browserURL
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

}
