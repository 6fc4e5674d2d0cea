package com.garlavio.door

import com.garlavio.door.core.DoorOpenResult

/**
 * Fixes the call and command IDs, so each invocation supplies only the door.
 */
internal class AnswerAndOpen(
    private val runtime: DoorRuntime,
    private val callID: String,
    private val commandID: String,
) {
    suspend fun invoke(doorID: String): DoorOpenResult = runtime.client.openDoor(doorID, callID, commandID)
}
