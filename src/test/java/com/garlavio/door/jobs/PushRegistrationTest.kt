package com.garlavio.door.jobs

import com.garlavio.door.push.DoorMessagingService
import com.garlavio.door.push.PushSetupFailure
import com.garlavio.door.stubs.GatewayStub
import com.google.firebase.messaging.PlayServicesTokenStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private val TOKEN_A = "stand-in:" + "a".repeat(40)
private val TOKEN_B = "stand-in:" + "b".repeat(40)
private const val READY = "Push registration is ready. Calls can wake the app in the background."

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest : JobRun() {
    @Before @After
    fun newFirebaseProcess() = PlayServicesTokenStub.reset()

    private fun issue(token: String) = PlayServicesTokenStub.issue(app, gateway.pushSender, token)

    // Signed in and listening, the tablet registers an encrypted installation id with Play
    // services' token; a new token registers again through the worker; signing out unregisters.
    @Test
    fun registersReRegistersOnNewTokenAndUnregistersAtSignOut() {
        issue(TOKEN_A)
        signInMember()
        tap("Settings")
        waitFor(READY)
        val (id, registration) = gateway.registrations.entries.single()
        assertTrue(id, id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(TOKEN_A, registration.deviceToken)
        assertEquals(GatewayStub.MEMBER, registration.phone)
        assertNotNull(registration.device)
        assertTrue(graph.files.read("push-installation")!!.contains(id))
        assertFalse(File(app.noBackupFilesDir, "push-installation").readText(Charsets.ISO_8859_1).contains(id))
        issue(TOKEN_B)
        Robolectric.buildService(DoorMessagingService::class.java).create().get().onNewToken(TOKEN_B)
        until { gateway.registrations[id]?.deviceToken == TOKEN_B }
        tap("Sign out")
        until { id in gateway.unregistered }
    }

    // A gateway without push shows the fallback; with no token from Play services the failure
    // says they are missing; "Retry alert registration" tries again at once each time.
    @Test
    fun disabledThenNoPlayServicesThenRetryRegisters() {
        gateway.pushEnabled = false
        signInMember()
        tap("Settings")
        waitFor("Push is not configured on the gateway. The background listener is the fallback.")
        gateway.pushEnabled = true
        tap("Retry alert registration")
        waitFor(PushSetupFailure.GOOGLE_PLAY_SERVICES_UNAVAILABLE.detail)
        issue(TOKEN_A)
        tap("Retry alert registration")
        waitFor(READY)
        assertEquals(TOKEN_A, gateway.registrations.values.single().deviceToken)
    }
}
