/*
 * Exposes the shared door runtime to the UI as an Android ViewModel. State, browser navigation and
 * listening settings are read straight from the runtime's flows. Push status comes from the
 * graph's push component instead. Each user action is forwarded unchanged to the runtime method of
 * the same name, so the behaviour and threading of these calls belong to the runtime.
 */
package com.garlavio.door

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garlavio.door.calls.CallEnd
import com.garlavio.door.push.PushRegistrationStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DoorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Resolved from the application's DoorGraph on first use and then kept for this ViewModel's
     * lifetime.
     */
    private val runtime: DoorRuntime by lazy { DoorGraph.get(application).runtime }
    private val previewState = MutableStateFlow(ScreenState())

    /**
     * These are getters, so each read returns the runtime's flow rather than a copy taken at
     * construction.
     */
    val state: StateFlow<ScreenState>
        get() = runtime.state
    val browserNavigation: StateFlow<String?>
        get() = runtime.browserNavigation
    val listeningSettings: StateFlow<ListeningSettings>
        get() = runtime.listeningSettings

    /**
     * Not cached like runtime: each read calls DoorGraph.get again and returns that graph's push
     * state.
     */
    val pushStatus: StateFlow<PushRegistrationStatus>
        get() = DoorGraph.get(getApplication()).push.state

    fun foreground(active: Boolean) = runtime.foreground(active)
    fun refreshSettings() = runtime.refreshSettings()
    fun retryPushSetup() = runtime.retryPushSetup()
    fun startListening() = runtime.startListening()
    fun stopListening() = runtime.stopListening()
    fun consumeCallEnd(ending: CallEnd) = runtime.consumeCallEnd(ending)
    fun declineCall() = runtime.declineCall()
    /**
     * The id and epoch pass through untouched, so the runtime alone decides whether they still
     * match a current call.
     */
    fun silenceCall(id: String, epoch: Long) = runtime.silenceCall(id, epoch)
    fun signIn() = runtime.signIn()
    fun cancelLogin() = runtime.cancelLogin()
    fun signOut() = runtime.signOut()
    fun openDoor() = runtime.openDoor()
    fun refreshDeviceDetails() = runtime.refreshDeviceDetails()
    fun renameDevice(name: String) = runtime.renameDevice(name)
    fun refreshCamera() = runtime.refreshCamera()
    fun sendCode(phone: String) = runtime.sendCode(phone)
    fun verifyCode(code: String) = runtime.verifyCode(code)
    fun notificationPermission(allowed: Boolean) = runtime.notificationPermission(allowed)

    fun setupPasskey() {
        runtime.setupPasskey()
    }

    /**
     * The raw QR text is handed over unparsed, and the runtime does any validation.
     */
    fun enrollDevice(qr: String) = runtime.enrollDevice(qr)
    fun browserOpened() = runtime.browserOpened()

    // Intentionally does nothing.
    fun preview(label: String) {
    }
}
