package com.garlavio.door.jobs

import com.garlavio.door.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenTest : JobRun() {
    private fun connects() = gateway.log.count { it == "GET /api/events 101" }

    // A member proves presence (the stand-in opens /api/events only to a session its observer
    // saw), syncs, renews every 20 s, reconnects a dropped socket and stops once revoked; an
    // administrator then listens without a presence proof.
    @Test
    fun memberProvesPresenceRenewsAndReconnectsUntilRevokedAdminSkipsPresence() {
        signInMember()
        waitFor("Ready for door calls")
        assertTrue("POST /api/network/start 200" in gateway.log)
        assertEquals(1, gateway.openSockets)
        // The monitor times renewal by the wall clock, which Robolectric's looper clock doesn't move.
        until(40) { gateway.sessionRefreshes.isNotEmpty() }
        assertTrue(gateway.sessionRefreshes.single().accepted)

        gateway.dropSockets()
        waitFor("Connection unavailable. Reconnecting…")
        until { connects() == 2 && gateway.openSockets == 1 && shows("Ready for door calls") }

        gateway.revoke(GatewayStub.MEMBER)
        waitFor("Access disabled")
        assertEquals(2, connects())

        val before = gateway.log.size
        signInMember(GatewayStub.ADMIN)
        waitFor("Ready for door calls")
        val admin = gateway.log.drop(before)
        assertTrue("GET /api/events 101" in admin)
        assertTrue("POST /api/network/start 200" !in admin)
    }
}
