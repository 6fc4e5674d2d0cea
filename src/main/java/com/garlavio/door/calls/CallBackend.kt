/*
 * Suspending backend calls that answer a call and open, or fetch its image.
 */
package com.garlavio.door.calls

import com.garlavio.door.core.DoorOpenResult

interface CallBackend {
    suspend fun answerAndOpen(callID: String, commandID: String): DoorOpenResult
    suspend fun fetchCurrentImage(callID: String): ByteArray
}
