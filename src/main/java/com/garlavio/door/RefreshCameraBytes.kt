package com.garlavio.door

/**
 * `it` is the access token that protected supplies to its block.
 */
internal suspend fun DoorRuntime.refreshCameraBytes(): ByteArray = protected { client.captureLobbySnapshot(it) }
