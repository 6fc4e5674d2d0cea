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
         * Only deviceId is required: getString throws JSONException when it is absent, while
         * missing text fields become empty strings and onNetwork becomes false.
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
