/*
 * Resets the lobby, notifications and call access, then restarts the monitor if listening with an
 * identity.
 */
package com.garlavio.door

internal suspend fun DoorRuntime.handleNetworkLost() {
    clearLobby()
    notifications.clearAll()
    calls.setAccess(false, false)
    if (listenerActive && sessions.identity.value != null) {
        startMonitor()
    }
}
