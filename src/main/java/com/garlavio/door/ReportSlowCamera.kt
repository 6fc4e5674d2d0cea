/*
 * Waits 501 ms, then reports a camera_slow event for Lobby with its elapsed time.
 */
package com.garlavio.door

import android.os.SystemClock
import com.garlavio.door.telemetry.Notomo
import kotlinx.coroutines.delay

internal suspend fun DoorRuntime.reportSlowCamera(startedAt: Long) {
    delay(501L)
    Notomo.report(
        "camera_slow",
        "Lobby",
        elapsedMillis = SystemClock.elapsedRealtime() - startedAt,
    )
}
