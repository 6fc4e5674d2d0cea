/*
 * Suspending contract to load, save or clear a single DoorIdentity.
 */
package com.garlavio.door.core

interface SessionStore {
    suspend fun load(): DoorIdentity?
    suspend fun save(identity: DoorIdentity)
    suspend fun clear()
}
