/*
 * Pairs a call identifier with its caller as an immutable value.
 */
package com.garlavio.door.core

data class DoorCall(val callID: String, val caller: String)
