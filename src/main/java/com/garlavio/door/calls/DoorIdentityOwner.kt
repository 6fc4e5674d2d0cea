package com.garlavio.door.calls

import com.garlavio.door.core.DoorIdentity
import java.security.MessageDigest

/**
 * Names the signed-in member a notification was posted for, without carrying the phone number or
 * a token in the notification's intents.
 */
fun DoorIdentity.notificationOwner(): String =
    MessageDigest.getInstance("SHA-256").digest("$phone:$delegated:${deviceId.orEmpty()}".toByteArray())
        .take(16).joinToString("") { "%02x".format(it) }
