package com.garlavio.door.calls

/**
 * Keeps one command ID per call, so a retried door command reuses the ID the gateway already saw.
 */
interface DoorCommandStore {
    suspend fun getOrCreate(callID: String, createID: () -> String): String
    suspend fun retainOnly(activeCallIDs: Set<String>)
    suspend fun remove(callID: String)
}
