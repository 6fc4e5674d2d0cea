/*
 * Starts the monitor only when a listener is active and an identity is set.
 */
package com.garlavio.door

internal fun DoorRuntime.restartMonitorIfReady() {
    if (listenerActive && sessions.identity.value != null) {
        startMonitor()
    }
}
