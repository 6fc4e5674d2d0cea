package com.garlavio.door.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.garlavio.door.stubs.NotomoCollectorStub
import com.garlavio.door.telemetry.Notomo
import com.garlavio.door.telemetry.NotomoSendResult
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest : JobRun() {
    /**
     * JUnit makes one instance per test method, so each test starts its own collector.
     */
    private val collector = NotomoCollectorStub.start()
    /**
     * The log keeps every post with the status it got, so refused posts are counted too.
     */
    private fun posts(event: String) = collector.log.filter { it.payload.getString("event_name") == event }

    // A number the gateway refuses a code for is reported from the sign-in screen; the
    // collector's 503 makes the app send the same report again about 30 s later (a real wait).
    @Test
    fun refusedCodeIsReportedAndSentAgainAfter5xx() {
        // One refusal is queued; the statuses asserted below, 503 then 202, show that the
        // following post was accepted.
        collector.refuse(503)
        tap("Settings")
        tap("First sign-in +")
        compose.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("555 555 0999")
        tap("Send one-time code")
        waitFor("Could not send a code. Check your number and try again shortly.")
        until { posts("signin_failed").isNotEmpty() }
        val firstSeen = System.nanoTime()
        // The resend is expected about 30 s later: the wait allows up to 45 s, and more than 25 s
        // must have passed since the first post was seen.
        until(45) { posts("signin_failed").size == 2 }
        assertTrue(System.nanoTime() - firstSeen > 25_000_000_000)
        val (refused, taken) = posts("signin_failed")
        assertEquals(listOf(503, 202), listOf(refused.status, taken.status))
        // Equal payloads show that the resend reuses the stored report instead of building a new
        // one.
        assertEquals(refused.payload.toString(), taken.payload.toString())
        val data = taken.payload.getJSONObject("event_data")
        assertEquals("/SignIn", taken.payload.getString("path"))
        assertEquals(app.getSharedPreferences("notomo", 0).getString("visitor", null), taken.payload.getString("visitor_id"))
        assertEquals(listOf("0.3.3", 12), listOf(data.getString("app_version"), data.getInt("build")))
        val stack = data.getString("stack").lines()
        assertTrue(stack[0], stack[0].startsWith("at com.garlavio.door.core.GatewayClient.startPhoneVerification(GatewayClient.kt:"))
        // A stack line passes only as a redaction marker or as a frame in the app's package or in
        // java, javax, android, androidx, kotlin or kotlinx. The digit check below then shows that
        // the typed number, with its spaces removed, appears nowhere in the payload.
        val known = Regex("\\[redacted]|at (com\\.garlavio\\.door|javax?|androidx?|kotlinx?)\\..+")
        assertTrue(stack.joinToString("\n"), stack.all(known::matches) && "5550999" !in taken.payload.toString())
    }

    // An uncaught crash is posted as android_crash before the handler that was there before
    // gets it. Notomo is installed again over a recording handler, as DoorApplication.onCreate did.
    @Test
    fun uncaughtCrashIsReportedThenPassedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Pair<Throwable, Int>>()
        // Records how many android_crash posts existed when the crash reached this handler, so the
        // pair (crash, 1) proves the report was posted before the crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler { _, failure -> passedOn += failure to posts("android_crash").size }
        try {
            Notomo.install(app)
            val crash = IllegalStateException("crash")
            // An exception thrown on a new thread goes to the default handler on that thread; join
            // waits until it has finished.
            thread { throw crash }.join()
            assertEquals(listOf(crash to 1), passedOn)
            val report = collector.received.single { it.getString("event_name") == "android_crash" }
            assertEquals("/Application", report.getString("path"))
            assertTrue(report.getJSONObject("event_data").getString("stack").startsWith("at com.garlavio.door.jobs.TelemetryTest"))
        } finally {
            // Puts the previous handler back so later tests in this JVM are not affected by the
            // recording handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    // NotomoSendResult: a 4xx answer drops the report; 429 (like 5xx) asks for a later attempt.
    @Test
    fun a4xxIsDiscardedA429IsRetried() {
        // The two refusals are used in order by the two sends below: 400 for the first and 429 for
        // the second.
        collector.refuse(400)
        collector.refuse(429)
        val payload = JSONObject().put("event_name", "anr")
        assertEquals(NotomoSendResult.DISCARD, Notomo.send(payload))
        assertEquals(NotomoSendResult.RETRY, Notomo.send(payload))
    }
}
