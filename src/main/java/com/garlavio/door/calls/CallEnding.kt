/*
 * Ways a call can end, each carrying its own confirmation text.
 */
package com.garlavio.door.calls

enum class CallEnding(val confirmation: String) {
    OPENED("Door opened"),
    DECLINED("Not opened"),
    MISSED("Missed call"),
    ENDED("Call ended"),
    ANSWERED_ELSEWHERE("Answered elsewhere")
}
