/*
 * Event callbacks, where only opened has a default no-op body.
 */
package com.garlavio.door.core

interface EventListener {
    fun opened() {}
    fun message(message: DoorMessage)
    fun failed(failure: Throwable)
}
