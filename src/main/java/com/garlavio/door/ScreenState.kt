/*
 * Holds the whole screen's state in one immutable value whose defaults describe the signed-out
 * start, before any connection, call or command.
 */
package com.garlavio.door

import com.garlavio.door.calls.CallEnd
import com.garlavio.door.core.DeviceDetails
import com.garlavio.door.core.DeviceMetadata

/**
 * Because image and lobbyImage are ByteArray, the generated equals and hashCode compare them by
 * reference, so equal bytes in a new array count as a change.
 */
data class ScreenState(
    val status: String = "Sign in to Builders Door",
    val detail: String = "Ask an administrator to show an enrollment QR on their computer, or use your saved passkey.",
    val signedIn: Boolean = false,
    val connecting: Boolean = false,
    val callID: String? = null,
    val callEnd: CallEnd? = null,
    val image: ByteArray? = null,
    val canOpen: Boolean = false,
    val recoveryNeeded: Boolean = false,
    val codeRequested: Boolean = false,
    val delegated: Boolean = false,
    val commandStatus: String? = null,
    val cameraPending: Boolean = false,
    val decisionVisible: Boolean = true,
    val deviceMetadata: DeviceMetadata? = null,
    val deviceDetails: DeviceDetails? = null,
    val lobbyImage: ByteArray? = null,
    val lobbyLoading: Boolean = false,
    val lobbyError: String = "",
    val deviceStatus: String = ""
)
