/*
 * Fetches lobby snapshot bytes from the runtime's client using the given token.
 */
package com.garlavio.door

internal suspend fun DoorRuntime.snapshot(token: String): ByteArray = client.captureLobbySnapshot(token)
