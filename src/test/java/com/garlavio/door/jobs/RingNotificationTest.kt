package com.garlavio.door.jobs

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.garlavio.door.MainActivity
import com.garlavio.door.calls.DoorAnswerActivity
import com.garlavio.door.calls.DoorCallActionReceiver
import com.garlavio.door.push.DoorNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingNotificationTest : JobRun() {
    private fun posted(callID: String): Notification? = app.getSystemService(NotificationManager::class.java)
        .activeNotifications.singleOrNull { it.tag?.endsWith(":$callID") == true }?.notification

    private fun ringing(): Pair<String, Notification> {
        val callID = gateway.ring()
        until { posted(callID) != null }
        return callID to posted(callID)!!
    }

    // The ending is shown and the call screen left 1.5 s later on Compose's clock.
    private fun leave(ending: String) {
        waitFor(ending)
        compose.mainClock.advanceTimeBy(1_500)
        waitFor("Ready for door calls")
    }

    private fun Notification.action(extra: String) = extras.getParcelable(extra, PendingIntent::class.java)!!

    // The ringing notification carries the still, Answer and Decline; Answer leads to the
    // decision screen, Decline silences and declines, a tap shows the call and stops its ring, a
    // hangup clears it and an action of an older owner epoch does nothing.
    @Test
    fun ringingNotificationAnswersDeclinesAndClears() {
        signInMember()
        waitFor("Ready for door calls")
        val (answered, ring) = ringing()
        assertNotNull(ring.getLargeIcon())
        shadowOf(app).clearNextStartedActivities()
        ring.action(Notification.EXTRA_ANSWER_INTENT).send()
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(DoorAnswerActivity::class.java.name, answer.component?.className)
        Robolectric.buildActivity(DoorAnswerActivity::class.java, answer).setup()
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, shown.component?.className)
        assertEquals(DoorNotifications.ACTION_SHOW_CALL, shown.action)
        until { posted(answered) == null && shows("Someone's at the door") }
        tap("Dismiss")
        leave("Not opened")

        // Android delivers the Decline broadcast to the receiver named in its intent.
        val (declined, next) = ringing()
        val decline = shadowOf(next.action(Notification.EXTRA_DECLINE_INTENT)).savedIntent
        val epoch = decline.getLongExtra(DoorNotifications.EXTRA_OWNER_EPOCH, -1)
        DoorCallActionReceiver().onReceive(app, Intent(decline).putExtra(DoorNotifications.EXTRA_OWNER_EPOCH, epoch - 1))
        until { shows("Someone's at the door") }
        assertNotNull(posted(declined))
        DoorCallActionReceiver().onReceive(app, decline)
        until { posted(declined) == null }
        leave("Not opened")

        // MainActivity is singleTask, so the tap's intent reaches the running one.
        val (tapped, shownRing) = ringing()
        shownRing.contentIntent.send()
        val show = shadowOf(app).nextStartedActivity
        assertEquals(DoorNotifications.ACTION_SHOW_CALL, show.action)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, show)
        until { posted(tapped) == null && shows("Someone's at the door") }
        tap("Dismiss")
        leave("Not opened")

        val (hungUp, _) = ringing()
        gateway.hangUp(hungUp)
        until { posted(hungUp) == null && shows("Call ended") }
        assertFalse(gateway.log.any { "answer-and-open" in it })
    }
}
