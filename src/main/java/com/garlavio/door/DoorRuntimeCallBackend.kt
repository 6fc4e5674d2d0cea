/*
 * Implements CallBackend by passing call-image fetches and answer-and-open commands through
 * runtime.protected. Fetched images are checked before their bytes are returned.
 */
package com.garlavio.door

import android.graphics.BitmapFactory
import com.garlavio.door.calls.CallBackend
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorOpenResult

class DoorRuntimeCallBackend(
    private val runtime: DoorRuntime,
) : CallBackend {
    override suspend fun fetchCurrentImage(callID: String): ByteArray {
        val image = runtime.protected { FetchCurrentImage(runtime, callID).invoke(it) }
        // Read only the bounds first so oversized or malformed images are rejected before a full decode.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the data cannot be decoded, outWidth and outHeight are set to -1, which fails the
        // range check below.
        BitmapFactory.decodeByteArray(image, 0, image.size, options)
        // Each side must be 1..4096 pixels and the area at most 16,000,000. For example, 4096x4096
        // = 16,777,216 fails on area even though both sides pass.
        if (options.outWidth !in 1..4096 || options.outHeight !in 1..4096 ||
            options.outWidth.toLong() * options.outHeight > 16_000_000L
        ) {
            throw DoorFailure.InvalidResponse()
        }
        // A full decode proves the bytes form a bitmap. The bitmap is recycled at once and the raw
        // bytes are returned.
        BitmapFactory.decodeByteArray(image, 0, image.size)?.apply { recycle() }
            ?: throw DoorFailure.InvalidResponse()
        return image
    }

    override suspend fun answerAndOpen(callID: String, commandID: String): DoorOpenResult =
        runtime.protected { AnswerAndOpen(runtime, callID, commandID).invoke(it) }
}
