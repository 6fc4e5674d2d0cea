/*
 * Drives the background listener through Settings, the notification permission prompt, system
 * broadcasts and the watchdog's WorkManager work. Each test checks what Android recorded: service
 * starts and stops, the posted notification, the saved listening choice and the state of the work.
 */
package com.garlavio.door.jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.UserManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garlavio.door.DoorBootReceiver
import com.garlavio.door.DoorListeningService
import com.garlavio.door.ListeningPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundListeningTest : JobRun() {
    /**
     * single() fails unless exactly one work item holds the unique name.
     */
    private fun watchdog() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("door-listener-watchdog").get().single()
    /**
     * nextStartedService removes the start it returns, so each check sees only a start made since
     * the last one.
     */
    private fun listenerStarted() = shadowOf(app).nextStartedService?.component?.className == DoorListeningService::class.java.name

    // Settings stops and starts the background listener: the saved choice, the foreground
    // service and its notification, the watchdog and the texts all follow.
    @Test
    fun settingsStopAndStartTheListener() {
        signInMember()
        tap("Settings")
        waitFor("Listening for door calls even when this screen is closed.")
        // The listener service posts under ID 42, so finding this text shows it went to the
        // foreground.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        assertEquals("Listening for front door calls", notice.extras.getString("android.text"))
        // ENQUEUED means the periodic watchdog is scheduled and waiting for its next run.
        assertEquals(WorkInfo.State.ENQUEUED, watchdog().state)
        tap("Stop listening")
        waitFor("The door listener is stopped.")
        assertEquals(DoorListeningService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(WorkInfo.State.CANCELLED, watchdog().state)
        assertEquals(false, ListeningPreferences.enabled(app))
        tap("Start listening for calls")
        waitFor("Stop listening")
        assertEquals(WorkInfo.State.ENQUEUED, watchdog().state)
        assertEquals(true, ListeningPreferences.enabled(app))
    }

    // A refused notification permission is answered with how to turn notifications on.
    @Test
    fun refusedNotificationPermissionSaysHowToAllowIt() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signInMember()
        tap("Enable notifications")
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Robolectric does not answer the permission request itself, so the test returns a denial
        // under the same request code.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until { graph.runtime.state.value.detail.startsWith("Notifications are off. Allow notifications") }
    }

    // Boot, update and unlock restart the listener, other broadcasts do not; the watchdog
    // restarts it and asks to be retried while the user is locked. Polled without until, whose
    // runServices would take the recorded starts.
    private fun settle(condition: () -> Boolean) {
        // 250 rounds of 20 ms allow about five seconds before the test fails with the gateway log.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Not settled: ${gateway.log}")
    }

    @Test
    fun bootAndWatchdogRestartTheListener() {
        signInMember()
        // This takes the starts recorded during sign-in, so each check below sees only the start
        // its broadcast caused.
        runServices()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_USER_UNLOCKED)) {
            // setPackage keeps each broadcast to this app's receivers.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            settle { listenerStarted() }
        }
        // The receiver is called directly, so the assert on the next line checks the start queue
        // right after it returns.
        DoorBootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The test driver lets the watchdog's initial delay pass without waiting.
        driver.setInitialDelayMet(watchdog().id)
        settle { listenerStarted() }
        // The user is locked before the next period, so that run meets the locked case.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        driver.setPeriodDelayMet(watchdog().id)
        settle { watchdog().runAttemptCount == 1 }
        assertNull(shadowOf(app).nextStartedService)
    }
}
