package com.garlavio.door

import com.garlavio.door.core.DoorOpenResult

/**
 * Fixes the call and command IDs, so each invocation supplies only the access token.
 */
internal class AnswerAndOpen(
    private val runtime: DoorRuntime,
    private val callID: String,
    private val commandID: String,
) {
    suspend fun invoke(token: String): DoorOpenResult = runtime.client.openDoor(token, callID, commandID)
}
