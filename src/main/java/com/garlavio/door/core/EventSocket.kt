/*
 * Wraps an OkHttp WebSocket so a caller can push a new token over it or cancel it.
 */
package com.garlavio.door.core

import okhttp3.WebSocket
import org.json.JSONObject

class EventSocket internal constructor(private val socket: WebSocket) {
    fun renewAuthorization(token: String): Boolean {
        // A malformed token is rejected without sending anything.
        if (!TOKEN.matches(token)) return false
        val frame = JSONObject().put("type", "session_refresh").put("token", token).toString()
        return socket.send(frame)
    }

    fun close() {
        socket.cancel()
    }
}
