/*
 * Turns a push setup exception, together with the phase it failed in, into one of six user-facing
 * failure messages. classify checks the exception and its causes against specific types and codes
 * first, so a recognised cause decides the result. Only when none matches does the phase choose
 * between the local storage, Google connection and gateway messages.
 */
package com.garlavio.door.push

import com.garlavio.door.LocalIdentityUnavailable
import com.garlavio.door.core.DoorFailure
import com.google.firebase.installations.FirebaseInstallationsException
import java.security.GeneralSecurityException

enum class PushSetupFailure(val detail: String) {
    GOOGLE_PLAY_SERVICES_UNAVAILABLE(
        "Google Play services are missing, disabled, or need an update. Enable or update them to use " +
            "push. Your sign-in is saved.",
    ),
    FIREBASE_CONFIGURATION(
        "Google rejected this app's push configuration (BAD_CONFIG). The administrator needs to repair " +
            "it. Your sign-in is saved.",
    ),
    GOOGLE_CONNECTION_UNAVAILABLE(
        "The Google push connection is unavailable or blocked. Check this tablet's Internet access. " +
            "Your sign-in is saved; the listener will retry.",
    ),
    PRESENCE_REQUIRED(
        "Connect to the clubhouse LAN or approved mesh to register push. Your sign-in is saved; the " +
            "listener will retry.",
    ),
    LOCAL_STORAGE_UNAVAILABLE(
        "This tablet's protected registration storage is unavailable. Unlock the tablet and try again. " +
            "Your saved sign-in has not been removed.",
    ),
    GATEWAY_UNAVAILABLE(
        "The gateway could not save or confirm push registration. Your sign-in is saved; the listener " +
            "will retry.",
    ),
    ;

    companion object {
        /**
         * The first matching branch wins, so branch order sets priority: a NetworkRequired
         * wrapping a GeneralSecurityException yields PRESENCE_REQUIRED, not
         * LOCAL_STORAGE_UNAVAILABLE.
         */
        fun classify(phase: PushSetupPhase, failure: Throwable): PushSetupFailure {
            // Inspect the failure and at most seven of its nested causes.
            val causes = generateSequence(failure) { it.cause }.take(8).toList()
            return when {
                causes.any { it is GooglePushUnavailable } -> GOOGLE_PLAY_SERVICES_UNAVAILABLE
                causes.any { it is DoorFailure.NetworkRequired } -> PRESENCE_REQUIRED
                causes.any { it is LocalIdentityUnavailable || it is GeneralSecurityException } -> {
                    LOCAL_STORAGE_UNAVAILABLE
                }
                causes.any {
                    it is FirebaseInstallationsException &&
                        it.status == FirebaseInstallationsException.Status.BAD_CONFIG
                } ||
                    causes.any { it.message == "BAD_CONFIG" || it.message == "FIS_AUTH_ERROR" } -> {
                    FIREBASE_CONFIGURATION
                }
                // Phase fallbacks: an unrecognised IOException during GATEWAY_CONFIGURATION or
                // GATEWAY_REGISTRATION reaches else and gives GATEWAY_UNAVAILABLE.
                phase == PushSetupPhase.LOCAL_INSTALLATION -> LOCAL_STORAGE_UNAVAILABLE
                phase == PushSetupPhase.GOOGLE_CONNECTION -> GOOGLE_CONNECTION_UNAVAILABLE
                else -> GATEWAY_UNAVAILABLE
            }
        }
    }
}
