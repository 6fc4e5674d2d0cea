package com.garlavio.door

/**
 * `it` is the value protected supplies to its block, used as the snapshot id.
 */
internal suspend fun DoorRuntime.refreshCameraBytes(): ByteArray = protected { client.captureLobbySnapshot(it) }
