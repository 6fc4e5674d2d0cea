/*
 * Tracks which call IDs are still ringing, based on a stream of door messages. It answers queries
 * only after sync_complete has been seen and before any failure. A failure comes from
 * access_denied, from fail, or from a ringing call beyond the 64 tracked IDs. It clears the set
 * and is never reset, and observe ignores all later messages. Every method synchronizes on the
 * instance.
 */
package com.garlavio.door.push

import com.garlavio.door.core.DoorMessage

internal class PushCallGate {
    private val active = linkedSetOf<String>()
    private var synced = false
    private var failed = false

    @Synchronized
    fun observe(message: DoorMessage) {
        if (failed) return
        if (message.type == "access_denied") {
            failed = true
            active.clear()
        } else if (message.type == "sync_complete") {
            synced = true
        } else if (message.ringingCall != null) {
            // Too many concurrent calls: give up tracking instead of growing unbounded.
            if (active.size >= 64 && message.callID !in active) {
                failed = true
                active.clear()
            } else {
                active += message.ringingCall!!.callID
            }
        } else if (message.type == "hangup" ||
            (message.type == "call_snapshot" && message.state != "ringing")
        ) {
            // Hangups and non-ringing snapshots drop the ID. An ID that is not tracked is simply
            // ignored.
            active.remove(message.callID)
        }
    }

    @Synchronized
    fun fail() {
        failed = true
        active.clear()
    }

    @Synchronized
    fun isSynchronized(): Boolean = synced && !failed

    @Synchronized
    fun choose(hintedCallID: String?): String? {
        if (!synced || failed) return null
        // Without a hint, the earliest-added ID still tracked is returned, because the linked set
        // keeps insertion order. A hint is returned only if it is tracked.
        return if (hintedCallID == null) active.firstOrNull() else hintedCallID.takeIf {
            it in active
        }
    }

    @Synchronized
    fun isActive(callID: String): Boolean = synced && !failed && callID in active

    @Synchronized
    fun whileActive(callID: String, action: () -> Unit): Boolean =
        if (isActive(callID)) {
            action()
            true
        } else false
}
