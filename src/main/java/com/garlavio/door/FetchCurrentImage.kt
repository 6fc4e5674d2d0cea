package com.garlavio.door

/**
 * Fixes the call ID, so each invocation names only the door to snapshot.
 */
internal class FetchCurrentImage(
    private val runtime: DoorRuntime,
    private val callID: String,
) {
    suspend fun invoke(doorID: String): ByteArray = runtime.client.captureCallSnapshot(doorID, callID)
}
