/*
 * Immutable record of call ID, command ID, state, stage and detail strings.
 */
package com.garlavio.door.core

data class DoorOpenResult(
    val callID: String,
    val commandID: String,
    val state: String,
    val stage: String,
    val detail: String,
)
