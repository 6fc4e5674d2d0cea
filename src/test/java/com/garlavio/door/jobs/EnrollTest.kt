package com.garlavio.door.jobs

import android.app.Activity
import android.content.Intent
import com.garlavio.door.EnrollmentScanActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollTest : JobRun() {
    // The scanner's part: the QR text comes back to the launcher as the scan's result.
    private fun scan(qr: String) {
        tap("Scan enrollment QR")
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(EnrollmentScanActivity::class.java.name, started.intent.component?.className)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
    }

    // A malformed QR is refused; an administrator's QR enrolls the tablet as delegated, not
    // admin; the same QR a second time is refused.
    @Test
    fun enrollFromAdministratorQr() {
        tap("Settings")
        scan("https://door-service.example/android/enroll#request=nothex")
        until { graph.runtime.state.value.detail == "Scan a current Builders Door enrollment QR from an administrator." }
        val qr = gateway.enrollmentQr()
        scan(qr)
        // Scanning is offered again once the tablet has connected.
        until { graph.sessions.identity.value != null && !graph.runtime.state.value.connecting }
        val identity = graph.sessions.identity.value!!
        assertTrue(identity.delegated)
        assertFalse(identity.admin)
        scan(qr)
        until { graph.runtime.state.value.status == "Request a new QR" }
    }
}
