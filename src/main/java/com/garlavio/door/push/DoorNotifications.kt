/*
 * Posts, suppresses and cancels incoming door-call notifications, each keyed by the tag
 * "door:<ownerEpoch>:<callID>" plus one fixed id. show checks a shared silence map under a lock,
 * then showCurrent validates the deadline, permission and channel, skips calls already on screen
 * and posts a ringing call notification with answer, open and decline intents. silence records a
 * suppression window and cancels the alert, while clear, clearOwner and clearAll cancel active
 * notifications by matching their tags. The lock and the silence map live in the companion object,
 * so every instance shares them.
 */
package com.garlavio.door.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.service.notification.StatusBarNotification
import com.garlavio.door.DoorGraph
import com.garlavio.door.MainActivity
import com.garlavio.door.calls.DoorAnswerActivity
import com.garlavio.door.calls.DoorCallActionReceiver
import com.garlavio.door.calls.notificationOwner
import com.garlavio.door.telemetry.Notomo

class DoorNotifications(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * The deadline is an epoch-millisecond time when ringing should stop. The default ownerEpoch
     * is read from the sessions each time show is called without one. Any exception is reported to
     * telemetry and then rethrown to the caller.
     */
    fun show(
        callID: String,
        image: Bitmap,
        deadline: Long,
        ownerEpoch: Long = DoorGraph.get(context).sessions.authorizationEpoch,
    ) = synchronized(alertLock) {
        val now = System.currentTimeMillis()
        // Expired entries are pruned first, so a call silenced more than MAX_RING_MS ago can ring
        // again.
        silenced.entries.removeAll { it.value <= now }
        if (silenced.containsKey(tag(ownerEpoch, callID))) return@synchronized
        try {
            showCurrent(callID, image, deadline, ownerEpoch)
        } catch (error: Exception) {
            Notomo.report("call_failed", "IncomingCall", error)
            throw error
        }
    }

    private fun showCurrent(
        callID: String,
        image: Bitmap,
        deadline: Long,
        ownerEpoch: Long,
    ) {
        val now = System.currentTimeMillis()
        // A deadline that has already passed posts nothing.
        if (deadline <= now) return
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // The channel is registered on each show, so it exists before the enabled check and before
        // notify.
        createChannel()
        if (!manager.areNotificationsEnabled()) return
        val tag = tag(ownerEpoch, callID)
        // An alert already showing for the same call and epoch is left as it is rather than being
        // posted again.
        if (manager.activeNotifications.any { it.tag == tag && it.id == NOTIFICATION_ID }) return
        val owner = DoorGraph.get(context).sessions.identity.value?.notificationOwner()

        // A data URI that is distinct per action, call and epoch makes these intents differ, so a
        // pending intent for one call does not replace the extras of another call's intent.
        val answerIntent = Intent(context, DoorAnswerActivity::class.java)
            .setAction(ACTION_ANSWER)
            .setData(callUri(ACTION_ANSWER, callID, ownerEpoch))
            .putExtra(EXTRA_CALL_ID, callID)
            .putExtra(EXTRA_OWNER_EPOCH, ownerEpoch)
            .putExtra("notificationOwner", owner)
            .putExtra("notificationDeadline", deadline)
        // Request codes 1, 2 and 3 separate the answer, open and decline intents of the same call.
        val answer = PendingIntent.getActivity(
            context,
            requestCode(ownerEpoch, callID, 1),
            answerIntent,
            pendingFlags(),
        )
        val openIntent = callIntent(ACTION_SHOW_CALL, callID, ownerEpoch)
        val openCall = PendingIntent.getActivity(
            context,
            requestCode(ownerEpoch, callID, 2),
            openIntent,
            pendingFlags(),
        )
        val decline = PendingIntent.getBroadcast(
            context,
            requestCode(ownerEpoch, callID, 3),
            Intent(context, DoorCallActionReceiver::class.java)
                .setAction("com.garlavio.door.DECLINE_CALL")
                .setData(callUri("decline", callID, ownerEpoch))
                .putExtra(EXTRA_CALL_ID, callID)
                .putExtra(EXTRA_OWNER_EPOCH, ownerEpoch),
            pendingFlags(),
        )
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Someone is at the door")
            .setContentText("Review the lobby camera before opening.")
            .setLargeIcon(image)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle("Builders Door – Lobby")
                    .setContentText("Incoming door call")
                    .setCategory(Notification.CATEGORY_CALL)
                    .build(),
            )
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(openCall)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter((deadline - now).coerceAtMost(MAX_RING_MS))
        FullScreenCallNotification.apply(context, builder, openCall)
        // On API 31 and later, CallStyle supplies the decline and answer buttons, while earlier
        // versions get two plain actions wired to the same pending intents.
        if (Build.VERSION.SDK_INT >= 31) {
            val caller = Person.Builder()
                .setName("Builders Door – Lobby")
                .setImportant(true)
                .build()
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer))
        } else {
            builder.addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_view,
                    "Answer",
                    answer,
                ).build(),
            )
            builder.addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Decline",
                    decline,
                ).build(),
            )
        }
        val notification = builder.build()
        // The flags are added after build, on the finished Notification. FLAG_INSISTENT repeats
        // the alert sound until the notification is cancelled or opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT or
            Notification.FLAG_ONGOING_EVENT
        manager.notify(tag, NOTIFICATION_ID, notification)
    }

    fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL,
            "Front door calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Incoming calls from the front door"
            enableVibration(true)
            // The pattern waits 0 ms, vibrates for 700 ms, pauses for 500 ms, then vibrates for
            // 700 ms.
            vibrationPattern = longArrayOf(0, 700, 500, 700)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(channel)
    }

    private fun callIntent(action: String, callID: String, ownerEpoch: Long): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(action)
            .setData(callUri(action, callID, ownerEpoch))
            .putExtra(EXTRA_CALL_ID, callID)
            .putExtra(EXTRA_OWNER_EPOCH, ownerEpoch)

    /**
     * With an epoch, the one exact tag is cancelled. Without one, every door-tagged notification
     * whose call part equals callID is cancelled, whatever its epoch.
     */
    fun clear(callID: String, ownerEpoch: Long? = null) {
        if (ownerEpoch != null) {
            manager.cancel(tag(ownerEpoch, callID), NOTIFICATION_ID)
        } else {
            cancelOwned { it.tag?.let(::isDoorTag) == true && it.tag?.split(':', limit = 3)?.get(2) == callID }
        }
    }

    fun silence(callID: String, ownerEpoch: Long) = synchronized(alertLock) {
        val now = System.currentTimeMillis()
        silenced.entries.removeAll { it.value <= now }
        // In a linked map the first key is the oldest insertion, so the map is held to 64 entries
        // by dropping the earliest silenced call.
        if (silenced.size >= 64) silenced.remove(silenced.keys.first())
        // Suppression lasts MAX_RING_MS, as long as the longest possible ring.
        silenced[tag(ownerEpoch, callID)] = now + MAX_RING_MS
        clear(callID, ownerEpoch)
    }

    /**
     * This cancels every notification whose tag starts with "door:<ownerEpoch>:", meaning all
     * calls for that epoch.
     */
    fun clearOwner(ownerEpoch: Long) =
        cancelOwned { it.tag?.startsWith("door:$ownerEpoch:") == true }

    private fun cancelOwned(predicate: (StatusBarNotification) -> Boolean) {
        manager.activeNotifications
            .filter(predicate)
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * With limit 3 a call ID may itself contain colons: "door:7:a:b" splits into "door", "7" and
     * "a:b".
     */
    private fun isDoorTag(tag: String): Boolean {
        val parts = tag.split(':', limit = 3)
        return parts.size == 3 && parts[0] == "door" && parts[1].toLongOrNull() != null
    }

    fun clearAll() = cancelOwned { it.tag?.let(::isDoorTag) == true }

    private fun tag(ownerEpoch: Long, callID: String) = "door:$ownerEpoch:$callID"

    /**
     * The Int arithmetic wraps on overflow. For ownerEpoch 0 and callID "a" (hash 97),
     * (0*31+97)*31 = 3007, giving 3008, 3009 and 3010 for actions 1 to 3.
     */
    private fun requestCode(ownerEpoch: Long, callID: String, action: Int): Int =
        ((ownerEpoch.hashCode() * 31 + callID.hashCode()) * 31) + action

    private fun callUri(action: String, callID: String, ownerEpoch: Long): Uri =
        Uri.Builder()
            .scheme("builders-door")
            .authority("call")
            .appendPath(ownerEpoch.toString())
            .appendPath(callID)
            .appendPath(action)
            .build()

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent, such as a new
     * deadline for the same call.
     */
    private fun pendingFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    companion object {
        const val CHANNEL = "door-ringing-v2"
        const val ACTION_SHOW_CALL = "com.garlavio.door.SHOW_CALL"
        const val ACTION_ANSWER = "com.garlavio.door.ANSWER_CALL"
        const val EXTRA_CALL_ID = "callID"
        const val EXTRA_OWNER_EPOCH = "ownerEpoch"
        private const val NOTIFICATION_ID = 1

        /**
         * This caps both the notification timeout and the silence window.
         */
        private const val MAX_RING_MS = 60_000L
        private val alertLock = Any()

        // Tags of silenced calls mapped to the time their suppression ends.
        private val silenced = linkedMapOf<String, Long>()
    }
}
