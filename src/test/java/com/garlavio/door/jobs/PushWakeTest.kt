package com.garlavio.door.jobs

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garlavio.door.DoorListeningService
import com.garlavio.door.push.DoorMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushWakeTest : JobRun() {
    private val work get() = WorkManager.getInstance(app)
    private val ringing get() = app.getSystemService(NotificationManager::class.java).activeNotifications.mapNotNull { it.tag }

    // Delivers an FCM data message (plus any [extra] keys) as Firebase would; returns its expiry.
    private fun push(type: String, callId: String, ms: Long = 30_000, vararg extra: Pair<String, String>): Long {
        val expiresAt = System.currentTimeMillis() + ms
        val data = mapOf("type" to type, "callId" to callId, "expiresAt" to "$expiresAt") + extra
        Robolectric.buildService(DoorMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("door@fcm.googleapis.com").setData(data).build())
        return expiresAt
    }

    private fun state(call: String) = work.getWorkInfosForUniqueWork("door-call-$call").get().single().state

    // Signed in and connected (presence proved), then Android stops the listening service: only a
    // push can wake the app for a call.
    @Before
    fun signedInWithoutLiveListener() {
        signInMember()
        waitFor("Ready for door calls")
        Robolectric.buildService(DoorListeningService::class.java).destroy()
        until { gateway.openSockets == 0 }
    }

    // An image_ready hint for a ringing call runs the wake worker: it authorizes, syncs, fetches
    // that call's still and rings until the hint's deadline, then ends the ring.
    @Test
    fun imageReadyHintRingsUntilItsDeadline() {
        val call = gateway.ring()
        val deadline = push("image_ready", call, 6_000)
        until { ringing.any { it.endsWith(":$call") } }
        assertTrue(gateway.log.toString(), "GET /api/calls/$call/camera 200" in gateway.log)
        until { ringing.isEmpty() }
        assertTrue(System.currentTimeMillis() > deadline - 500)
        assertEquals(WorkInfo.State.SUCCEEDED, state(call))
    }

    // call_ended cancels the call's wake and clears its ring; a bad hint, a notification
    // payload, or a push with listening turned off wakes nothing.
    @Test
    fun callEndedCancelsTheWakeAndOtherPushesDoNothing() {
        val call = gateway.ring()
        push("image_ready", call)
        until { ringing.isNotEmpty() }
        push("call_ended", call)
        until { ringing.isEmpty() }
        assertEquals(WorkInfo.State.CANCELLED, state(call))
        push("image_ready", call, 30_000, "extra" to "1")
        push("image_ready", call, 30_000, "gcm.n.e" to "1", "gcm.n.title" to "Door")
        graph.runtime.stopListening()
        push("image_ready", call)
        assertEquals(WorkInfo.State.CANCELLED, state(call))
        assertTrue(ringing.isEmpty())
    }
}
