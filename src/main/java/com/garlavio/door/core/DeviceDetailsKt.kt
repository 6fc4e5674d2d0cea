@file:JvmName("DeviceDetailsKt")

package com.garlavio.door.core

/**
 * Blank names fail here, though validDeviceText alone would accept them.
 */
fun validDeviceName(value: String): Boolean = value.isNotBlank() && validDeviceText(value, 80)

// At most `limit` code points, with no control characters or line/paragraph separators.
internal fun validDeviceText(value: String, limit: Int): Boolean =
    value.codePointCount(0, value.length) <= limit &&
        value.none { it.isISOControl() || it == '\u2028' || it == '\u2029' }
