/*
 * Bundles callback handlers into one value, so a caller supplies only the handlers it needs.
 */
package com.garlavio.door

/**
 * Each callback defaults to a no-op, so an unset action does nothing when invoked, and the
 * String-taking defaults ignore their argument.
 */
data class DoorActions(
    val signIn: () -> Unit = {},
    val cancel: () -> Unit = {},
    val signOut: () -> Unit = {},
    val camera: () -> Unit = {},
    val scan: () -> Unit = {},
    val setupPasskey: () -> Unit = {},
    val alerts: () -> Unit = {},
    val startListening: () -> Unit = {},
    val stopListening: () -> Unit = {},
    val background: () -> Unit = {},
    val fullScreen: () -> Unit = {},
    val updates: () -> Unit = {},
    val retryPush: () -> Unit = {},
    val sound: () -> Unit = {},
    val rename: (String) -> Unit = {},
    val sendCode: (String) -> Unit = {},
    val verify: (String) -> Unit = {},
    val preview: (String) -> Unit = {},
    val network: () -> Unit = {},
    val tabletHome: () -> Unit = {}
)
