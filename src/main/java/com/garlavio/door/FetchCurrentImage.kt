package com.garlavio.door

/**
 * Fixes the call ID, so each invocation supplies only the access token.
 */
internal class FetchCurrentImage(
    private val runtime: DoorRuntime,
    private val callID: String,
) {
    suspend fun invoke(token: String): ByteArray = runtime.client.captureCallSnapshot(token, callID)
}
