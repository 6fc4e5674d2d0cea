/*
 * Defines the closed set of door errors, each an Exception whose message is user-facing text. Only
 * Rejected takes its message from the caller, and the sealed parent lets a when over these cases
 * be exhaustive.
 */
package com.garlavio.door.core

sealed class DoorFailure(message: String) : Exception(message) {
    class NetworkRequired : DoorFailure(
        "Connect to the clubhouse LAN or mesh. Your sign-in is saved."
    )

    class SessionExpired : DoorFailure("Restore your saved sign-in with a passkey.")
    class TokenExpired : DoorFailure("Renewing your saved sign-in…")
    class Rejected(message: String) : DoorFailure(message)
    class Unavailable : DoorFailure("The door service is temporarily unavailable.")
    class InvalidResponse : DoorFailure("The door service returned an invalid response.")
    class Revoked : DoorFailure("Door access is disabled. Contact the administrator.")
    class Replaced : DoorFailure("This request is no longer current.")
}
