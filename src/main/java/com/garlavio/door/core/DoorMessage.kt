/*
 * Parses one gateway event frame of at most 16 KiB of UTF-8 into its type and optional call
 * fields. It exposes the frame as a ringing call only for a ringing incoming or snapshot event
 * with a valid call ID.
 */
package com.garlavio.door.core

import org.json.JSONObject

data class DoorMessage(
    val type: String,
    val callID: String?,
    val caller: String?,
    val state: String?,
) {
    val ringingCall: DoorCall?
        get() = if ((type == "incoming_call" || type == "call_snapshot") && state == "ringing" &&
            callID != null && validCallID(callID)
        ) {
            DoorCall(callID, cleanCaller(caller))
        } else {
            null
        }

    companion object {
        fun parse(raw: String): DoorMessage {
            // The limit counts bytes, not characters, and is checked before any JSON parsing.
            if (raw.toByteArray(Charsets.UTF_8).size > 16 * 1024) throw DoorFailure.InvalidResponse()
            val value = JSONObject(raw)
            return DoorMessage(
                value.getString("type"),
                optionalString(value, "callId"),
                optionalString(value, "caller"),
                optionalString(value, "state"),
            )
        }
    }
}
