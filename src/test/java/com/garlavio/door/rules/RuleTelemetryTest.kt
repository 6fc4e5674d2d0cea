/*
 * Checks that NotomoPayload.build keeps personal data out of telemetry. Event names outside an
 * allow list become android_error, and screen paths outside a known set become /Application. Stack
 * frames are kept whole only for certain packages, and every other line becomes [redacted].
 * Negative numbers become zero. payload() fixes every other argument, including now = 5, and
 * failure() builds an exception whose message holds a phone number that must never reach the
 * output.
 */
package com.garlavio.door.rules

import com.garlavio.door.telemetry.NotomoPayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RuleTelemetryTest {
    private fun payload(
        event: String = "camera_failed",
        path: String = "Lobby",
        failure: Throwable? = null,
        durationMs: Long? = null,
    ): JSONObject = NotomoPayload.build(
        event, path, "visitor", "session", "0.3.3", 12, "Android 15", "Tablet", failure, durationMs, now = 5L,
    )

    /**
     * The message mimics a phone number, so the tests can check that it is dropped.
     */
    private fun failure(vararg frames: StackTraceElement) = IllegalStateException("token +14165550123").apply {
        stackTrace = arrayOf(*frames)
    }

    @Test
    fun eventNamesComeFromTheAllowList() {
        assertEquals("camera_failed", payload().getString("event_name"))
        // An event name outside the list is replaced, and the message is replaced as well, so the
        // raw name appears nowhere.
        val unknown = payload(event = "signin +14165550123")
        assertEquals("android_error", unknown.getString("event_name"))
        assertEquals("android_error", unknown.getJSONObject("event_data").getString("message"))
    }

    @Test
    fun screenPathsAreListedScreensOrApplication() {
        // A listed screen is prefixed with a single slash, whether or not it already has one.
        assertEquals("/Lobby", payload(path = "Lobby").getString("path"))
        assertEquals("/Lobby", payload(path = "/Lobby").getString("path"))
        assertEquals("/Settings", payload(path = "Settings").getString("path"))
        // A sub-path, a doubled slash, a different case and the empty string each fall back to
        // /Application.
        for (path in listOf("Lobby/+14165550123", "//Lobby", "lobby", "")) {
            assertEquals(path, "/Application", payload(path = path).getString("path"))
        }
    }

    @Test
    fun stackKeepsOnlyWholeFramesOfKnownPackages() {
        val data = payload(
            failure = failure(
                StackTraceElement("com.garlavio.door.calls.CallCoordinator", "beginCall", "CallCoordinator.kt", 120),
                StackTraceElement("org.vendor.Leak", "send", "Leak.kt", 7),
                StackTraceElement("com.garlavio.doormat.Mat", "roll", "Mat.kt", 3),
                StackTraceElement("java.lang.Thread", "run", "Thread.java", 1012),
            ),
        ).getJSONObject("event_data")
        // com.garlavio.doormat is redacted even though its text starts with com.garlavio.door, so
        // the match respects the package boundary; each dropped frame leaves its own [redacted]
        // line.
        assertEquals(
            "at com.garlavio.door.calls.CallCoordinator.beginCall(CallCoordinator.kt:120)\n[redacted]\n[redacted]\n" +
                "at java.lang.Thread.run(Thread.java:1012)",
            data.getString("stack"),
        )
        // source and lineno come from the top frame when it is kept.
        assertEquals("com.garlavio.door.calls.CallCoordinator", data.getString("source"))
        assertEquals(120, data.getInt("lineno"))
        // Checked over the whole event_data, so the number from the exception message appears in
        // no field.
        assertFalse(data.toString().contains("14165550123"))
    }

    @Test
    fun redactedTopFrameAndNegativeNumbersGiveZero() {
        val data = payload(
            failure = failure(
                StackTraceElement("com.garlavio.door.Native", "call", null, -2),
                StackTraceElement("com.garlavio.door.Caller", "run", "Caller.kt", 9),
            ),
            durationMs = -40,
        ).getJSONObject("event_data")
        // A top frame with no file and line -2 is redacted, which leaves source empty and lineno
        // 0.
        assertEquals("[redacted]\nat com.garlavio.door.Caller.run(Caller.kt:9)", data.getString("stack"))
        assertEquals("", data.getString("source"))
        assertEquals(0, data.getInt("lineno"))
        // The duration of -40 is clamped to 0.
        assertEquals(0L, data.getLong("duration_ms"))
    }

    @Test
    fun scrubTrimsFramesRedactsTheRestAndCapsLines() {
        // The first line has surrounding spaces that are trimmed; a Caused by line, a known frame
        // with trailing text and a Native Method frame are each redacted.
        val text = "  at kotlinx.coroutines.Job.run(Job.kt:4)  \nCaused by: secret\n" +
            "at com.garlavio.door.A.b(A.kt:1) extra\nat android.os.Looper.loop(Native Method)"
        assertEquals("at kotlinx.coroutines.Job.run(Job.kt:4)\n[redacted]\n[redacted]\n[redacted]", NotomoPayload.scrub(text))
        // 200 kept frames come out as 160 lines.
        assertEquals(160, NotomoPayload.scrub("at java.X.y(X.java:1)\n".repeat(200)).lines().size)
    }
}
