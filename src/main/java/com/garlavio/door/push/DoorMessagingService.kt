/*
 * Turns incoming push events into background work. A new token schedules a registration worker. A
 * data message is parsed into a hint that either tears down a call or enqueues an expedited wake
 * worker. Both paths do nothing while listening is turned off, and any exception is passed to
 * Notomo.report and then rethrown.
 */
package com.garlavio.door.push

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.garlavio.door.ListeningPreferences
import com.garlavio.door.telemetry.Notomo
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DoorMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (!ListeningPreferences.enabled(this)) {
            return
        }
        try {
            // REPLACE swaps out any pending registration for this one, so back-to-back token
            // changes leave a single queued job.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "door-push-registration",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<DoorPushRegistrationWorker>()
                    .addTag("door-push")
                    .build(),
            )
        } catch (exception: Exception) {
            Notomo.report("push_failed", "Push", exception)
            throw exception
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            // Messages that carry a notification payload are ignored, so only data-only messages
            // are handled.
            if (
                !ListeningPreferences.enabled(this) ||
                message.notification != null
            ) {
                return
            }
            val hint = PushHint.parse(message.data) ?: return
            val workManager = WorkManager.getInstance(this)
            // Ending a call cancels that call's work and the presence wake together.
            // PushWorkGeneration.invalidate runs before the callID check, so it happens even when
            // the hint has no call ID.
            if (hint.type == "call_ended") {
                PushWorkGeneration.invalidate()
                val callId = hint.callID ?: return
                workManager.cancelUniqueWork(callWorkName(callId))
                workManager.cancelUniqueWork(PRESENCE_WORK)
                DoorNotifications(this).clear(callId)
                return
            }
            val request = OneTimeWorkRequestBuilder<DoorWakeWorker>()
                .addTag("door-push")
                .setInputData(
                    workDataOf(
                        "type" to hint.type,
                        "callID" to hint.callID,
                        "expiresAt" to hint.expiresAt,
                    ),
                )
                .apply {
                    // With DROP_WORK_REQUEST, if the expedited quota is used up the request is
                    // dropped instead of running as ordinary work.
                    setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                }
                .build()
            // Work is unique per call, so callID "abc" gives "door-call-abc", and messages without
            // a call ID use the shared presence name. KEEP means a repeat push is ignored while
            // matching work is still pending or running.
            workManager.enqueueUniqueWork(
                hint.callID?.let(Companion::callWorkName) ?: PRESENCE_WORK,
                ExistingWorkPolicy.KEEP,
                request,
            )
        } catch (exception: Exception) {
            Notomo.report("push_failed", "Push", exception)
            throw exception
        }
    }

    companion object {
        const val PRESENCE_WORK = "door-presence-wake"

        internal fun callWorkName(callId: String): String = "door-call-$callId"
    }
}
