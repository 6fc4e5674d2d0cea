/*
 * Suspending Throwable handler with an empty body; it drops whatever it receives.
 */
package com.garlavio.door.calls

private val ignoreCancellation: suspend (Throwable) -> Unit = { }
