package com.garlavio.door

import com.garlavio.door.calls.DoorDecisionState
import com.garlavio.door.core.DeviceDetails
import com.garlavio.door.core.validDeviceName
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DoorRuntime {
    private val mutable = MutableStateFlow(ScreenState())
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate keeps state
     * writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val decision = DoorDecisionState()
    private val monitorLock = Mutex()
    private var listenerActive = false
    private var monitoring: Job? = null

    fun openDoor() {
        val callID = calls.state.value.call?.callID ?: return
        // decision.open gates each call ID, so a repeated tap cannot open the same call twice.
        if (!mutable.value.canOpen || !decision.open(callID)) return
        silenceCall(callID, sessions.authorizationEpoch)
        // Cleared before the launch so a second openDoor returns early without waiting for the
        // network.
        mutable.value = mutable.value.copy(canOpen = false)
        scope.launch {
            try {
                calls.answerAndOpen(callID)
            } catch (error: Exception) {
                showFailure(error)
            }
        }
    }

    fun refreshDeviceDetails() {
        // Shows local metadata at once while the remote details load.
        mutable.value = mutable.value.copy(deviceDetails = graph.device.metadata(), deviceMessage = "Loading device details…")
        scope.launch {
            try {
                var details: DeviceDetails? = protected { fetchDeviceDetails() }
                if (details == null) {
                    // Retry once with a freshly refreshed access token.
                    sessions.accessToken(forceRefresh = true)
                    details = protected { reloadDeviceDetails() }
                }
                mutable.value = mutable.value.copy(
                    deviceDetailsLoaded = details,
                    deviceMessage = if (details == null) "Device details are unavailable for this sign-in." else ""
                )
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope ends the job instead of being reported as an
                // api_error.
                throw error
            } catch (error: Exception) {
                Notomo.report("api_error", "Settings", error)
                mutable.value = mutable.value.copy(
                    deviceMessage = "Device details could not load. Your sign-in is saved."
                )
            }
        }
    }

    fun renameDevice(name: String) {
        if (!validDeviceName(name)) {
            Notomo.report("ui_problem", "Settings")
            mutable.value = mutable.value.copy(deviceMessage = "Enter a device name of 1 to 80 characters without control characters.")
            return
        }
        scope.launch {
            try {
                val details = protected { renameDeviceDetails(name) }
                // Saves the name the server returned rather than the raw input.
                graph.device.saveName(details.deviceName)
                mutable.value = mutable.value.copy(
                    deviceDetails = graph.device.metadata(),
                    deviceMessage = "Device name saved.",
                    deviceDetailsLoaded = details
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Notomo.report("api_error", "Settings", error)
                mutable.value = mutable.value.copy(deviceMessage = "The device name could not be saved. Try again.")
            }
        }
    }

    internal fun startMonitor() {
        if (!listenerActive) return
        scope.launch {
            monitorLock.withLock {
                // Waits for the previous monitor to stop fully, so two monitors never run at once;
                // the mutex serializes overlapping restarts.
                monitoring?.cancelAndJoin()
                // Checked again inside the lock because listenerActive or the identity can change
                // before the lock is acquired.
                if (listenerActive && sessions.identity.value != null) {
                    monitoring = scope.launch { monitorSessions() }
                }
            }
        }
    }

}
