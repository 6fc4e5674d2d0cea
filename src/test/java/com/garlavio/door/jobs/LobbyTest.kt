package com.garlavio.door.jobs

import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LobbyTest : JobRun() {
    // A failed capture says so and a tap retries; the still goes when the app leaves the
    // foreground and a minute after it loaded.
    @Test
    fun lobbyStillLoadsRetriesAndClears() {
        signInMember()
        waitFor("Ready for door calls")
        tap("Settings")
        gateway.cameraWorks = false
        tap("Tap to load lobby")
        waitFor("Could not load the lobby camera.")
        gateway.cameraWorks = true
        tap("Tap to retry")
        waitFor("Lobby still")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(graph.runtime.state.value.lobbyImage)
        // Back in the foreground the listener reconnects, which starts a new screen state.
        val sockets = gateway.log.count { it == "GET /api/events 101" }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { gateway.log.count { it == "GET /api/events 101" } > sockets && graph.runtime.state.value.status == "You're connected" }
        tap("Tap to load lobby")
        waitFor("Lobby still")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertNull(graph.runtime.state.value.lobbyImage)
    }
}
