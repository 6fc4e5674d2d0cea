package com.garlavio.door

import android.app.Application
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * DoorRuntime — the store for Door.
 *
 * Holds a single StateFlow<ScreenState> that the Activity collects.
 * SessionManager holds the durable session truth; its identity is read
 * when a failure screen is built.
 */
class DoorRuntime(application: Application) {
    private val db = DoorDatabase.get(application)
    private val vaultSessions = VaultSessionRepository(db.vaultSessions())
    private val pendingActions = PendingActionsRepository(db.pendingActions())
    private val sessions = SessionManager(application, vaultSessions, pendingActions)
    private var lobbyJob: Job? = null
    private var loadedNotices = false

    private val mutable = MutableStateFlow(ScreenState())

    fun showFailure(
        failure: Exception,
        event: String = "api_error",
        path: String = "Lobby",
    ) {
        // Plain cancellations are not failures; timeouts are.
        if (failure is CancellationException && failure !is TimeoutCancellationException) return
        clearLobby()
        Notomo.report(event, path, failure)
        // Signed-in status comes from the session identity, not from the failure.
        val keptSignedIn = sessions.identity.value != null
        val title = if (failure is DoorFailure.NetworkRequired) {
            "Connect to the clubhouse network"
        } else {
            "Connection paused"
        }
        // Only a DoorFailure's own message is shown; any other exception, even one with a message,
        // gets the generic text.
        val detail = (failure as? DoorFailure)?.message
            ?: "Your sign-in is preserved. The app will retry automatically."
        // Replaces the whole state, so fields not named here fall back to ScreenState defaults.
        // The session sheet needs both a kept identity and delegated == true.
        mutable.value = ScreenState(
            title = title,
            detail = detail,
            signedIn = keptSignedIn,
            needsReauth = failure is DoorFailure.SessionExpired,
            sessionSheetShown =
                keptSignedIn && sessions.identity.value?.delegated == true,
        )
    }
}
