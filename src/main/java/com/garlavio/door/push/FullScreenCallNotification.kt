/*
 * Attaches a full-screen intent to a notification builder. Below Android 14 it always does so;
 * from Android 14 on, only if the notification manager reports canUseFullScreenIntent. Otherwise
 * the builder is left unchanged.
 */
package com.garlavio.door.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

internal object FullScreenCallNotification {
    fun apply(
        context: Context,
        builder: Notification.Builder,
        intent: PendingIntent
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            manager.canUseFullScreenIntent()
        ) {
            builder.setFullScreenIntent(intent, true)
        }
    }
}
