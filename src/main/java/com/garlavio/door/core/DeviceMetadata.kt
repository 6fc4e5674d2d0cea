/*
 * Serializes device metadata to JSON after checking every field, and throws InvalidResponse
 * instead of building out-of-range output.
 */
package com.garlavio.door.core

import org.json.JSONObject

data class DeviceMetadata(
    val manufacturer: String,
    val model: String,
    val androidIdShort: String,
    val appVersion: String,
    val deviceName: String,
) {
    fun toJson(): JSONObject {
        // The name must be non-blank with at most 80 code points, manufacturer and model at most
        // 80, and version at most 40; androidIdShort must be empty or exactly six hex digits of
        // either case.
        if (!validDeviceName(deviceName) ||
            !listOf(manufacturer, model).all { validDeviceText(it, 80) } ||
            !validDeviceText(appVersion, 40) ||
            !Regex("(?:[0-9a-fA-F]{6})?").matches(androidIdShort)
        ) throw DoorFailure.InvalidResponse()
        return JSONObject()
            .put("manufacturer", manufacturer)
            .put("model", model)
            .put("androidIdShort", androidIdShort)
            .put("appVersion", appVersion)
            .put("deviceName", deviceName)
    }
}
