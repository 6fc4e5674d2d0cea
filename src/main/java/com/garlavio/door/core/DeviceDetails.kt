/*
 * Models a device record read from JSON and checks user-entered device text. fromJson requires
 * only deviceId, and validDeviceName adds a non-blank rule to validDeviceText's 80 code point
 * limit.
 */
package com.garlavio.door.core

import org.json.JSONObject

data class DeviceDetails(
    val deviceId: String,
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val androidIdShort: String,
    val appVersion: String,
    val enrolledBy: String,
    val lastSeen: String?,
    val onNetwork: Boolean,
) {
    companion object {
        /**
         * getString throws JSONException if deviceId is absent, while optString yields an empty
         * string and optBoolean yields false, so sparse objects still parse.
         */
        fun fromJson(json: JSONObject) = DeviceDetails(
            deviceId = json.getString("deviceId"),
            deviceName = json.optString("deviceName"),
            manufacturer = json.optString("manufacturer"),
            model = json.optString("model"),
            androidIdShort = json.optString("androidIdShort"),
            appVersion = json.optString("appVersion"),
            enrolledBy = json.optString("enrolledBy"),
            lastSeen = optionalString(json, "lastSeen"),
            onNetwork = json.optBoolean("onNetwork"),
        )
    }
}

/**
 * Whitespace-only names fail here even though they pass validDeviceText.
 */
fun validDeviceName(value: String): Boolean = value.isNotBlank() && validDeviceText(value, 80)

// At most `limit` code points, with no control characters or line/paragraph separators.
internal fun validDeviceText(value: String, limit: Int): Boolean =
    value.codePointCount(0, value.length) <= limit &&
        value.none { it.isISOControl() || it == '\u2028' || it == '\u2029' }
