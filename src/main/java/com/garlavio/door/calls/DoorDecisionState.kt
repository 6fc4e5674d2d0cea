package com.garlavio.door.calls

/**
 * One decision per call: Open door or Dismiss, whichever comes first, and only once. Dismissing
 * hides the decision screen; opening keeps it up while the command runs.
 */
class DoorDecisionState {
    private var callID: String? = null
    private var opened: Boolean? = null

    val visible: Boolean
        @Synchronized get() = callID != null && opened != false

    val canChoose: Boolean
        @Synchronized get() = callID != null && opened == null

    // A new call ID starts a new decision; the same call keeps its choice.
    @Synchronized
    fun arrive(callID: String) {
        if (this.callID == callID) return
        this.callID = callID
        opened = null
    }

    @Synchronized
    fun open(callID: String): Boolean = choose(callID, true)

    @Synchronized
    fun dismiss(callID: String): Boolean = choose(callID, false)

    @Synchronized
    fun clear() {
        callID = null
        opened = null
    }

    private fun choose(callID: String, open: Boolean): Boolean {
        arrive(callID)
        if (opened != null) return false
        opened = open
        return true
    }
}
