/*
 * Pairs a push registration flag with its message, defaulting to unregistered and checking.
 */
package com.garlavio.door.push

data class PushRegistrationStatus(
    val registered: Boolean = false,
    val detail: String = "Checking push delivery…",
)
