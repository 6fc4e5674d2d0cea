/*
 * Snapshots whether listening is enabled and running alongside the battery and notification
 * permissions it relies on; read re-queries the system on every call, so a stored value goes stale
 * once the user changes settings.
 */
package com.garlavio.door

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

data class ListeningSettings(
    val enabled: Boolean = true,
    val running: Boolean = false,
    val batteryExempt: Boolean = false,
    val fullScreenAllowed: Boolean = false,
    val notificationsAllowed: Boolean = false
) {
    companion object {
        fun read(context: Context, running: Boolean): ListeningSettings {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The SDK check short-circuits, so canUseFullScreenIntent, added in API 34, never runs
            // on older devices, which always report true.
            return ListeningSettings(
                enabled = ListeningPreferences.enabled(context),
                running = running,
                batteryExempt = context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName),
                fullScreenAllowed = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent(),
                notificationsAllowed = manager.areNotificationsEnabled()
            )
        }
    }
}
