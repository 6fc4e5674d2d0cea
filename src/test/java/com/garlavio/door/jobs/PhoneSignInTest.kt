package com.garlavio.door.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garlavio.door.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest : JobRun() {
    /**
     * Matches only a node that takes text input and whose text includes the label, so a plain
     * caption with the same words is not picked.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    // A code texted to a 10-digit number; a wrong code is refused and the same challenge takes
    // the right one; then the passkey-setup link the verification returned opens.
    @Test
    fun firstSignInByPhoneThenPasskeySetup() {
        tap("Settings")
        tap("First sign-in +")
        type("Phone number", "555 555 0123")
        tap("Send one-time code")
        waitFor("Enter the six-digit code. Returning members should use their saved passkey.")
        val code = gateway.textedCode(GatewayStub.MEMBER)!!
        // The guess always differs from the real code: 111111 when the texted code is 000000,
        // otherwise 000000.
        type("One-time code", if (code == "000000") "111111" else "000000")
        tap("Verify code")
        waitFor("The code was not accepted. Request a new code and try again.")
        // Without clearing, the right code would be typed after the refused one still in the
        // field.
        compose.onNode(hasSetTextAction() and hasText("One-time code")).performTextClearance()
        type("One-time code", code)
        tap("Verify code")
        until { lastBrowserUrl().startsWith("https://gateway.example/signin#enroll=") }
        // Keeps the enrollment URL that verification opened, then empties seen so the next wait
        // passes only on a new launch of that same URL.
        val setup = seen
        seen = ""
        tap("Set up passkey on this device")
        until { lastBrowserUrl() == setup }
        assertEquals(GatewayStub.MEMBER, graph.sessions.identity.value?.phone)
    }

    private var seen = ""
    private fun lastBrowserUrl(): String {
        // Pops recorded starts until the queue is empty or a start has no data, so seen holds the
        // latest URL; because seen persists between calls, a launch already read is still
        // returned.
        while (true) seen = shadowOf(app).nextStartedActivity?.dataString ?: return seen
    }
}
