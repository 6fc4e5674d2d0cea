/*
 * Runs a foreground service whose lifetime brackets the runtime's listener: creating the service
 * attaches the listener, and destroying it stops the listener. Each start command posts the
 * ongoing, low-importance notice again. The companion's start reports whether Android accepted the
 * foreground start, and stop asks Android to stop the service.
 */
package com.garlavio.door

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the process, and with it the runtime's door listener, alive while the screen is closed.
 */
class DoorListeningService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    // The listener attaches once per service; later starts only keep the service in the foreground.
    override fun onCreate() {
        super.onCreate()
        DoorGraph.get(this).runtime.listenerAttached()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Android ignores re-creating a channel that already exists, so repeating this on every
        // start costs nothing; the sound is cleared so the ongoing notice stays silent.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Door listener", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) },
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Builders Door")
            .setContentText("Listening for front door calls")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground soon after, so
        // this runs on every start command, not only the first.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // START_STICKY asks Android to recreate the service after killing it, which brings
        // onCreate and the listener attachment back.
        return START_STICKY
    }

    override fun onDestroy() {
        DoorGraph.get(this).runtime.listenerStopped()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "door-listener"
        /**
         * The tests look up the listener notification under this ID.
         */
        private const val NOTIFICATION_ID = 42

        // False when Android refuses a foreground start, for example from the background.
        fun start(context: Context): Boolean = try {
            context.startForegroundService(Intent(context, DoorListeningService::class.java))
            true
        } catch (refused: IllegalStateException) {
            false
        } catch (refused: SecurityException) {
            false
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DoorListeningService::class.java))
        }
    }
}
