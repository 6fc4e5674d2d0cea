/*
 * Exposes the companion validJpeg check of CallCoordinator as a function value.
 */
package com.garlavio.door.calls

val validJpeg: (ByteArray) -> Boolean = CallCoordinator.Companion::validJpeg
