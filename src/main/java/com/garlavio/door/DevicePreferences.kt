/*
 * Keeps the device name in private preferences and builds device metadata from build fields, a
 * short device ID suffix and that name.
 */
package com.garlavio.door

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.garlavio.door.core.DeviceMetadata
import com.garlavio.door.core.validDeviceName

class DevicePreferences(context: Context) {
    private val application = context.applicationContext
    private val preferences = application.getSharedPreferences("device-details", Context.MODE_PRIVATE)
    /**
     * Missing or invalid stored names fall back to the default.
     */
    fun getName() = preferences.getString("name", null)?.takeIf(::validDeviceName) ?: "Lobby tablet"
    /**
     * The commit is synchronous, so a failed write throws here.
     */
    fun saveName(value: String) { require(validDeviceName(value)); check(preferences.edit().putString("name", value).commit()) }
    fun metadata(): DeviceMetadata {
        // Drops control and line or paragraph separator characters, then caps at 80 characters.
        fun clean(value: String) = value.filterNot { it.isISOControl() || it == '\u2028' || it == '\u2029' }.take(80)
        val fingerprint = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().takeLast(6)
        // The ID suffix is kept only as exactly six hex digits, otherwise empty.
        return DeviceMetadata(clean(Build.MANUFACTURER), clean(Build.MODEL), fingerprint.takeIf { it.matches(Regex("[0-9a-fA-F]{6}")) } ?: "", "0.3.3", getName())
    }
}
