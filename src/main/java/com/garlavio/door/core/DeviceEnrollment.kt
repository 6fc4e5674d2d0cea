/*
 * Parses an enrollment QR into a request ID and a module-internal verifier, and keeps both out of
 * toString.
 */
package com.garlavio.door.core

class DeviceEnrollment private constructor(
    val requestID: String,
    internal val verifier: String,
) {
    override fun toString(): String = "DeviceEnrollment([redacted])"

    companion object {
        private val format = Regex(
            "https://door-service\\.example/android/enroll" +
                "#request=([0-9a-f]{32})&verifier=([0-9a-f]{64})"
        )

        fun parse(value: String): DeviceEnrollment {
            // The match covers the whole string, so trailing text or uppercase hex is rejected;
            // group 1 holds 32 hex digits and group 2 holds 64.
            val groups = format.matchEntire(value)?.groupValues
                ?: throw DoorFailure.Rejected(
                    "Scan a current Builders Door enrollment QR from an administrator."
                )
            return DeviceEnrollment(groups[1], groups[2])
        }
    }
}
