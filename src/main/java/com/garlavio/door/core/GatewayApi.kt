/*
 * Suspending gateway calls, where recover and refresh each return a fresh DoorIdentity.
 */
package com.garlavio.door.core

interface GatewayApi {
    suspend fun health()
    suspend fun recover(recoveryProof: String): DoorIdentity
    suspend fun refresh(refreshToken: String): DoorIdentity
}
