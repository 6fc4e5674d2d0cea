package com.garlavio.door.jobs

import com.garlavio.door.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : JobRun() {
    // The passkey page opens in the browser; once approved the app is signed in and listens.
    @Test
    fun passkeySignInOpensBrowserThenListens() {
        tap("Sign in with a passkey")
        waitFor("Cancel sign in")
        until { shadowOf(app).nextStartedActivity?.dataString?.startsWith("https://gateway.example/signin?request=") == true }
        gateway.approveLatest()
        until { shows("Ready for door calls") }
        assertEquals(1, gateway.openSockets)
    }
}
