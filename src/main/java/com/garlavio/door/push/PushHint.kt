/*
 * Parses a push data map into a hint. It returns null unless the map has one of three types with
 * exactly that type's keys, a valid callId where one is required, and an expiry within the next
 * minute.
 */
package com.garlavio.door.push

import com.garlavio.door.core.validCallID

data class PushHint(val type: String, val callID: String?, val expiresAt: Long) {
    companion object {
        fun parse(
            data: Map<String, String>,
            now: Long = System.currentTimeMillis()
        ): PushHint? {
            val type = data["type"]
                ?.takeIf { it in setOf("image_ready", "presence_wake", "call_ended") }
                ?: return null
            val expectedKeys = if (type == "presence_wake") {
                setOf("type", "expiresAt")
            } else {
                setOf("type", "callId", "expiresAt")
            }
            if (data.keys != expectedKeys) return null
            val callID = if (type == "presence_wake") null else
                data["callId"]?.takeIf { validCallID(it) } ?: return null
            val rawExpiry = data["expiresAt"] ?: return null
            // Allows up to 19 digits with no leading zero. toLongOrNull still rejects values above
            // Long.MAX_VALUE.
            if (!rawExpiry.matches(Regex("[1-9][0-9]{0,18}"))) return null
            val expiry = rawExpiry.toLongOrNull() ?: return null
            // Only accept hints expiring within the next minute.
            if (expiry <= now || expiry - now !in 1..60_000) return null
            return PushHint(type, callID, expiry)
        }
    }
}
