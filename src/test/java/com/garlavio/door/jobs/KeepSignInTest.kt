package com.garlavio.door.jobs

import com.garlavio.door.DoorGraph
import com.garlavio.door.DoorRuntime
import com.garlavio.door.EncryptedSessionStore
import com.garlavio.door.core.DoorIdentity
import com.garlavio.door.core.nowSeconds
import com.garlavio.door.stubs.GatewayStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeepSignInTest : JobRun() {
    // The sign-in is saved encrypted and a new process restores it; a token near expiry is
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

    // A saved sign-in whose access and refresh have both expired is read, judged at start and
    // dropped, so the start ends signed out on the sign-in screen.
    @Test
    fun expiredSavedSignInStartsSignedOut() {
        val past = nowSeconds() - 3_600
        runBlocking {
            EncryptedSessionStore(graph.files).save(
                DoorIdentity("header.payload.signature", GatewayStub.MEMBER, "Pat Member", past, false, "r".repeat(32), past),
            )
        }
        val start = DoorRuntime(app)
        until { start.restored.isCompleted }
        assertEquals("Sign in to Builders Door", start.state.value.status)
        assertFalse(start.state.value.signedIn)
    }
}
