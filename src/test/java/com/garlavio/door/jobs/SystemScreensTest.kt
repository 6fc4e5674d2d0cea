/*
 * Checks that each button on Home and Settings starts the expected system or browser intent, which
 * Robolectric records instead of opening. opened() empties the started-activity queue before
 * tapping, so the intent it returns is the tap's own. assertOpens compares one string built from
 * button, action and data, so a failure names the button. The battery exemption that JobRun grants
 * is withdrawn, and the activity is stopped and resumed, so Settings offers the buttons that
 * appear only without that exemption.
 */
package com.garlavio.door.jobs

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.garlavio.door.push.DoorNotifications
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemScreensTest : JobRun() {
    private fun opened(button: String): Intent {
        // Discards earlier starts, such as those made during sign-in, so they are not taken for
        // this tap's intent.
        while (shadowOf(app).nextStartedActivity != null) Unit
        tap(button)
        var intent: Intent? = null
        // Each read pops the intent from the queue, so it is captured in the same poll that finds
        // it.
        until { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun assertOpens(button: String, action: String, data: String?) =
        opened(button).let { assertEquals("$button: $action $data", "$button: ${it.action} ${it.dataString}") }

    // Home's Wi-Fi prompt off the clubhouse network, then every Settings link and system
    // screen, with the battery exemption withdrawn and full-screen calls not allowed.
    @Test
    fun settingsButtonsOpenTheirScreens() {
        gateway.onClubNetwork = false
        signInMember()
        waitFor("Connect to the clubhouse network")
        assertOpens("Wi-Fi settings", Settings.ACTION_WIFI_SETTINGS, null)
        // From here the package is no longer ignoring battery optimizations; the stop and resume
        // bring the activity back with that setting changed.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        tap("Settings")
        val view = Intent.ACTION_VIEW
        val pkg = "package:${app.packageName}"
        assertOpens("Privacy policy", view, "https://app.example/privacy")
        assertOpens("Support", view, "https://app.example/support")
        assertOpens("Set up passkey on this device", view, "https://builders.example/signin")
        assertOpens("Set as managed Home", Settings.ACTION_HOME_SETTINGS, null)
        assertOpens("Allow background calls", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
        assertOpens("Allow full-screen door calls", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
        assertOpens("Check for updates", view, "market://details?id=com.garlavio.door")
        // This screen names its channel in an extra, not in the data, so it is checked separately
        // from assertOpens.
        val sound = opened("Call sound and full-screen calls")
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sound.action)
        assertEquals(DoorNotifications.CHANNEL, sound.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
