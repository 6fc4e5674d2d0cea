/*
 * Names the push setup steps with their progress messages; PushSetupFailure.classify falls back on
 * the phase when no cause matches.
 */
package com.garlavio.door.push

enum class PushSetupPhase(val detail: String) {
    GATEWAY_CONFIGURATION("Loading push settings from the gateway…"),
    GOOGLE_CONNECTION("Checking the Google push connection…"),
    LOCAL_INSTALLATION("Preparing this tablet's protected push registration…"),
    GATEWAY_REGISTRATION("Saving this tablet's push registration…"),
}
