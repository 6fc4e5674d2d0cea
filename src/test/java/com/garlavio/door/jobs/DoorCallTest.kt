package com.garlavio.door.jobs

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoorCallTest : JobRun() {
    private fun ring(): String = gateway.ring().also { waitFor("Someone's at the door") }

    // The ending is shown, then the call screen is left 1.5 s later (Compose's clock times that).
    private fun ends(text: String) {
        waitFor(text)
        compose.mainClock.advanceTimeBy(1_500)
        until { !shows(text) && shows("Ready for door calls") }
    }

    // Each call shows its still; Open door sends one command with a saved id, and calls also
    // end dismissed, hung up, answered elsewhere or missed once the still expires.
    @Test
    fun callShowsTheStillAndEndsOpenedOnceDismissedHungUpElsewhereOrMissed() {
        signInMember()
        waitFor("Ready for door calls")
        val opened = ring()
        assertTrue("GET /api/calls/$opened/camera 200" in gateway.log)
        assertTrue(compose.onAllNodesWithContentDescription("Current lobby camera").fetchSemanticsNodes().isNotEmpty())
        // A quick second tap lands before the screen changes.
        compose.onNodeWithText("Open door").performScrollTo().performTouchInput { click(); click() }
        ends("Door opened")
        val command = gateway.doorCommands.single()
        assertEquals(opened, command.callId)
        assertTrue(command.commandId.matches(Regex("[0-9a-f]{32}")))
        assertEquals(command.commandId, runBlocking { graph.commands.getOrCreate(opened) { error("not saved") } })
        assertEquals(1, gateway.log.count { it.startsWith("POST /api/calls/$opened/answer-and-open") })

        ring()
        tap("Dismiss")
        ends("Not opened")
        gateway.hangUp(ring())
        ends("Call ended")
        gateway.hangUp(ring(), "answered_elsewhere")
        ends("Answered elsewhere")
        ring()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        ends("Missed call")
        assertEquals(1, gateway.log.count { "answer-and-open" in it })
    }
}
