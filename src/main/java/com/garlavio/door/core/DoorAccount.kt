/*
 * Holds an account's phone, name, admin flag and optional background-alerts availability.
 */
package com.garlavio.door.core

data class DoorAccount(
    val phone: String,
    val name: String,
    val admin: Boolean,
    val backgroundAlertsAvailable: Boolean?,
)
