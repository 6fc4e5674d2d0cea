package com.garlavio.door.jobs

import com.garlavio.door.DoorGraph
import com.garlavio.door.stubs.GatewayStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeepSignInTest : JobRun() {
    // J5: the sign-in is saved encrypted and a new process restores it; a token near expiry is
    // renewed by refresh, then by recover once refresh is refused; Sign out clears it.
    @Test
    fun savedRestoredRenewedAndSignedOut() {
        gateway.accessLifetime = 30
        signInMember()
        until { gateway.renewals.any { it.kind == "refresh" } }
        gateway.refuseRefresh(GatewayStub.MEMBER)
        tap("Settings")
        until { gateway.renewals.any { it.kind == "recover" } }
        val saved = File(app.noBackupFilesDir, "identity")
        val identity = graph.sessions.identity.value!!
        assertFalse(saved.readBytes().decodeToString(throwOnInvalidSequence = false).contains(identity.phone))
        assertEquals(identity.phone, runBlocking { DoorGraph(app).sessions.restore() }?.phone)
        tap("Sign out")
        tap("Done")
        waitFor("Sign in with a passkey")
        assertFalse(saved.exists())
    }

    // J5: a session the gateway revokes ends in "Access disabled".
    @Test
    fun revokedSessionDisablesAccess() {
        signInMember()
        until { gateway.openSockets == 1 }
        assertTrue(gateway.revoke(GatewayStub.MEMBER) > 0)
        waitFor("Access disabled")
    }
}
