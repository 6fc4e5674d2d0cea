package com.garlavio.door.calls

import com.garlavio.door.core.DoorCall
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Waits until the image's expiry deadline, then drops the image and marks the
// call as missed, but only if this attempt and call are still the current ones.
internal suspend fun awaitImageExpiry(
    coordinator: CallCoordinator,
    deadline: Long,
    attempt: Long,
    call: DoorCall
) {
    // A deadline already passed gives a negative wait; clamp so expiry runs at once.
    delay((deadline - coordinator.nowMillis()).coerceAtLeast(0L))
    coordinator.mutex.withLock {
        // A newer attempt took over during the wait; leave its state alone.
        if (attempt != coordinator.generation) return
        if (coordinator._state.value.call?.callID != call.callID) return
        // An ending already recorded is kept; MISSED fills only an empty one.
        coordinator._state.value = coordinator._state.value.copy(
            image = null,
            imageExpiresAtMillis = null,
            ended = coordinator._state.value.ended ?: CallEnd(call.callID, CallEnding.MISSED),
            status = "Camera image expired. Waiting for a new call."
        )
    }
}
