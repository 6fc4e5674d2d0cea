/*
 * Fetches the current camera image for a call through the coordinator's backend.
 */
package com.garlavio.door.calls

import com.garlavio.door.core.DoorCall

internal val fetchCallImage: suspend (CallCoordinator, DoorCall) -> ByteArray =
    { coordinator, call ->
        coordinator.backend.fetchCurrentImage(call.callID)
    }
