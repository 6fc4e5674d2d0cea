/*
 * Checks the device section of Settings in two cases. One is an enrolled tablet, whose scan result
 * is returned to the app's scanner request; the other is a member sign-in whose device lookup
 * finds no record.
 */
package com.garlavio.door.jobs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest : JobRun() {
    /**
     * onNode fails unless exactly one node accepts text, so this reaches the device name field.
     */
    private fun name(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    // An enrolled tablet shows the gateway's record of it, saves the name the gateway
    // returns, and offers no save for a blank name.
    @Test
    fun enrolledTabletShowsAndRenamesItself() {
        tap("Settings")
        tap("Scan enrollment QR")
        val scan = shadowOf(compose.activity)
        // No scanner runs under Robolectric, so the test returns the gateway's enrollment QR as
        // the result of the activity request the app started.
        scan.receiveResult(scan.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, gateway.enrollmentQr()))
        tap("Done")
        waitFor("Ready for door calls")
        tap("Settings")
        waitFor("Alex Admin")
        name("Front desk")
        tap("Save device name")
        waitFor("Device name saved.")
        // The name is read from DevicePreferences through the graph, not from the screen.
        assertEquals("Front desk", graph.device.getName())
        // A single space counts as blank.
        name(" ")
        compose.onNodeWithText("Save device name").assertIsNotEnabled()
    }

    // A member's own sign-in has no tablet record (404).
    @Test
    fun memberSignInHasNoDeviceRecord() {
        signInMember()
        waitFor("Ready for door calls")
        tap("Settings")
        waitFor("Device details are unavailable for this sign-in.")
    }
}
