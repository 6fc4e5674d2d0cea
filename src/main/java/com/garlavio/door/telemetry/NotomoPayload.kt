/*
 * Builds a JSON error-telemetry record from an event, a screen path, identifiers, device details
 * and an optional Throwable. Unknown event names and screens fall back to fixed defaults, and
 * string fields are length-capped. The stack trace passes through scrub, which keeps only frames
 * matching the frame pattern and redacts every other line. Error details sit in a nested
 * event_data object.
 */
package com.garlavio.door.telemetry

import org.json.JSONObject

internal object NotomoPayload {
    private val events = setOf(
        "android_crash", "android_error", "ui_problem", "camera_slow", "camera_failed", "api_error", "signin_failed",
        "push_failed", "call_failed", "door_open_failed", "anr",
    )
    private val screens = setOf(
        "Application", "Lobby", "SignIn", "Settings", "IncomingCall", "Push", "MainActivity",
        "DoorAnswerActivity", "EnrollmentScanActivity",
    )
    /**
     * A line passes only if it names a class under a listed package root and ends in a .kt or
     * .java file with a 1 to 7 digit line number, so frames such as Native Method or Unknown
     * Source are redacted.
     */
    private val frame = Regex("at (?:com\\.garlavio\\.door|java|javax|android|androidx|kotlin|kotlinx)\\.[A-Za-z0-9_.$]+\\([A-Za-z0-9_$]+\\.(?:kt|java):[0-9]{1,7}\\)")

    // Keeps only lines that look like stack frames from known packages; everything else is redacted.
    fun scrub(text: String) = text.take(32_768).lineSequence().take(160).map { it.trim().takeIf(frame::matches) ?: "[redacted]" }.joinToString("\n")

    fun build(
        event: String,
        path: String,
        visitor: String,
        session: String,
        version: String,
        build: Int,
        os: String,
        model: String,
        failure: Throwable? = null,
        durationMs: Long? = null,
        now: Long = System.currentTimeMillis(),
    ): JSONObject {
        val name = if (event in events) event else "android_error"
        val elements = failure?.stackTrace?.take(80).orEmpty()
        // With no failure the joined text is empty, and scrub turns its single empty line into
        // [redacted].
        val stack = elements.joinToString("\n") { "at $it" }.let(::scrub)
        // The top frame is reported only if it survives scrubbing.
        val first = elements.firstOrNull()?.takeIf { scrub("at $it") != "[redacted]" }
        val data = JSONObject()
            .put("message", name)
            .put("source", first?.className.orEmpty())
            .put("lineno", first?.lineNumber?.coerceAtLeast(0) ?: 0)
            .put("stack", stack)
            .put("app_version", version.take(32))
            .put("build", build)
            .put("os_version", os.take(64))
            .put("device_model", model.take(96))
            .put("platform", "android")
        durationMs?.let { data.put("duration_ms", it.coerceAtLeast(0)) }
        return JSONObject()
            .put("site_id", "YOUR_NOTOMO_SITE_ID")
            .put("session_id", session)
            .put("visitor_id", visitor)
            .put("kind", "error")
            .put("event_name", name)
            .put("path", "/" + (path.removePrefix("/").takeIf { it in screens } ?: "Application"))
            .put("ts", now)
            .put("event_data", data)
    }
}
