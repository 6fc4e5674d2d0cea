/*
 * Records which call ended and how, by call ID and ending.
 */
package com.garlavio.door.calls

data class CallEnd(val callID: String, val ending: CallEnding)
