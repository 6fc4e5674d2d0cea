package com.garlavio.door.calls

import com.garlavio.door.core.DoorCall
import com.garlavio.door.core.DoorOpenResult

/**
 * Changed by copying; generated equals compares image by array reference, not by bytes.
 */
data class CallViewState(
    val call: DoorCall? = null,
    val ended: CallEnd? = null,
    // Camera image for the current call; null until one has been fetched.
    val image: ByteArray? = null,
    // When the current camera image expires; null while there is no image.
    val imageExpiresAtMillis: Long? = null,
    val status: String = "",
    val commandPending: Boolean = false,
    // A door open has been sent and not yet settled.
    val commandInFlight: Boolean = false,
    // Outcome of the most recent door-open attempt.
    val commandResult: DoorOpenResult? = null
) {
    // Alerting is possible only once the picture is in hand and the call hasn't ended.
    val mayAlert: Boolean get() = call != null && image != null && ended == null
}
