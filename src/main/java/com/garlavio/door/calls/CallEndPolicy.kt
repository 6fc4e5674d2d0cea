package com.garlavio.door.calls

/**
 * Null or unrecognised backend states become ENDED, not MISSED.
 */
object CallEndPolicy {
    /**
     * 1500 ms is 1.5 seconds.
     */
    const val CONFIRMATION_MILLIS: Long = 1500L

    // Maps a backend call state to how the call ended.
    fun remote(state: String?): CallEnding = when (state) {
        "answered_elsewhere", "answered" -> CallEnding.ANSWERED_ELSEWHERE
        "missed", "timed_out", "expired", "timeout" -> CallEnding.MISSED
        else -> CallEnding.ENDED
    }

    fun exit(isTabletHome: Boolean): CallExit =
        if (isTabletHome) CallExit.HOME else CallExit.BACKGROUND
}
