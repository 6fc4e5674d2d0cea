/*
 * Checks the push rules with JUnit against a fixed clock. PushHint.parse must take only a map with
 * exactly the keys of its type, an expiry within the next minute and a well-formed call id.
 * AndroidPushConfig.parse must give null for a plain disabled config and throw on anything else
 * unexpected. PushSetupFailure.classify must read the cause chain and otherwise fall back on the
 * setup phase. PushCallGate must answer only after sync_complete, and must stay shut after
 * access_denied.
 */
package com.garlavio.door.rules

import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.push.AndroidPushConfig
import com.garlavio.door.push.GooglePushUnavailable
import com.garlavio.door.push.PushCallGate
import com.garlavio.door.push.PushHint
import com.garlavio.door.push.PushSetupFailure
import com.garlavio.door.push.PushSetupPhase
import java.io.IOException
import java.security.GeneralSecurityException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A fixed clock in epoch milliseconds, passed to every parse so expiry bounds never depend on real
 * time; at this scale 60_000 is the one-minute limit tested below.
 */
private const val NOW = 1_700_000_000_000L
/**
 * Used both as senderId and as the second colon-separated field of appId; the config test expects
 * a mismatch between the two to throw.
 */
private const val SENDER = "123456789012"

/**
 * Only type, call id and state vary in these tests; the third DoorMessage argument is always null
 * here.
 */
private fun message(type: String, callID: String? = null, state: String? = null) = DoorMessage(type, callID, null, state)

class RulePushTest {
    // A valid image_ready hint expiring 30 s after NOW; each case derives a variant with + or -
    // and leaves this map unchanged.
    private val ring = mapOf("type" to "image_ready", "callId" to "call-a", "expiresAt" to "${NOW + 30_000}")

    // Map + change replaces keys of the same name, so config("senderId" to 123456789012L) swaps
    // the string for a Long and keeps every other default.
    private fun config(vararg change: Pair<String, Any>) = JSONObject(
        mapOf(
            "enabled" to true, "projectId" to "builders-door", "appId" to "1:$SENDER:android:0123456789abcdef",
            "apiKey" to "A" + "b".repeat(38), "senderId" to SENDER,
        ) + change,
    )

    @Test
    fun pushHintNeedsExactlyTheKeysOfItsType() {
        assertEquals(PushHint("image_ready", "call-a", NOW + 30_000), PushHint.parse(ring, NOW))
        // One key beyond those of the type is enough for parse to give null.
        assertNull(PushHint.parse(ring + ("extra" to "1"), NOW))
        assertNull(PushHint.parse(ring - "callId", NOW))
        // An otherwise valid map whose type is not an accepted one also gives null.
        assertNull(PushHint.parse(ring + ("type" to "ring"), NOW))
        // presence_wake carries no callId, so the accepted key set depends on the type.
        val wake = mapOf("type" to "presence_wake", "expiresAt" to "${NOW + 30_000}")
        assertEquals(PushHint("presence_wake", null, NOW + 30_000), PushHint.parse(wake, NOW))
        assertNull(PushHint.parse(wake + ("callId" to "call-a"), NOW))
    }

    @Test
    fun pushHintMustExpireWithinTheNextMinute() {
        fun at(expiresAt: String) = PushHint.parse(ring + ("expiresAt" to expiresAt), NOW)
        // Bounds are exclusive at NOW and inclusive at NOW + 60_000, as the refusals of NOW and
        // NOW + 60_001 below show.
        assertNotNull(at("${NOW + 1}"))
        assertNotNull(at("${NOW + 60_000}"))
        // The expiry string must be plain decimal digits: a leading zero, a plus sign and a
        // fraction are refused, and 9999999999999999999 exceeds Long.MAX_VALUE
        // (9223372036854775807), so it is refused too.
        for (bad in listOf("$NOW", "${NOW + 60_001}", "0${NOW + 1}", "+${NOW + 1}", "${NOW + 1}.0", "9999999999999999999")) {
            // The bad input doubles as the assertion message, so a failure names the case.
            assertNull(bad, at(bad))
        }
    }

    @Test
    fun pushHintRefusesABadCallId() {
        // An 84-character id (a 20-character prefix plus 64 hex digits) of lowercase letters,
        // digits and hyphens is accepted.
        assertNotNull(PushHint.parse(ring + ("callId" to "builders-door-check-" + "ab".repeat(32)), NOW))
        // Refused ids include a slash, the empty string, a leading hyphen and a space.
        for (bad in listOf("../calls", "", "-call", "call a")) {
            assertNull(bad, PushHint.parse(ring + ("callId" to bad), NOW))
        }
    }

    @Test
    fun disabledPushConfigIsNullAndAnythingUnexpectedThrows() {
        assertNull(AndroidPushConfig.parse(JSONObject("{\"enabled\":false}")))
        assertEquals(SENDER, AndroidPushConfig.parse(config())?.senderId)
        // The first case shows that disabled must stand alone, since false with any other key
        // throws instead of giving null.
        val refused = listOf(
            JSONObject("{\"enabled\":false,\"senderId\":\"$SENDER\"}"),
            JSONObject("{\"enabled\":\"true\"}"),
            config("extra" to "x"),
            config("appId" to "1:999999:android:0123456789abcdef"),
            config("senderId" to 123456789012L),
        )
        // Each refused config is expected to fail with IllegalArgumentException, unlike the bare
        // disabled config above, which gives null.
        for (json in refused) expectFailure<IllegalArgumentException> { AndroidPushConfig.parse(json) }
    }

    @Test
    fun setupFailureIsClassifiedByItsCauseChainInOrder() {
        // The phase is fixed, so only the cause chain can change the outcome until the phase
        // fallback applies.
        fun classify(failure: Throwable) = PushSetupFailure.classify(PushSetupPhase.GATEWAY_REGISTRATION, failure)
        // NetworkRequired is outermost and GooglePushUnavailable is its cause; the expected result
        // shows the deeper Google failure still wins.
        val both = DoorFailure.NetworkRequired().apply { initCause(GooglePushUnavailable()) }
        assertEquals(PushSetupFailure.GOOGLE_PLAY_SERVICES_UNAVAILABLE, classify(both))
        // NetworkRequired beneath a GeneralSecurityException is expected to give
        // PRESENCE_REQUIRED.
        assertEquals(PushSetupFailure.PRESENCE_REQUIRED, classify(GeneralSecurityException(DoorFailure.NetworkRequired())))
        // A bare IOException is not recognised (see the next test), so here the inner
        // GeneralSecurityException must give LOCAL_STORAGE_UNAVAILABLE.
        assertEquals(PushSetupFailure.LOCAL_STORAGE_UNAVAILABLE, classify(IOException(GeneralSecurityException("key"))))
        assertEquals(PushSetupFailure.FIREBASE_CONFIGURATION, classify(RuntimeException(IllegalStateException("BAD_CONFIG"))))
        // The fold wraps GooglePushUnavailable in depth RuntimeExceptions, so nested(7) is a chain
        // of 8 throwables and nested(8) a chain of 9.
        fun nested(depth: Int) = (1..depth).fold<Int, Throwable>(GooglePushUnavailable()) { inner, _ -> RuntimeException(inner) }
        assertEquals(PushSetupFailure.GOOGLE_PLAY_SERVICES_UNAVAILABLE, classify(nested(7)))
        // At 9 throwables the Google cause is not reached, and the result falls back on the phase.
        assertEquals(PushSetupFailure.GATEWAY_UNAVAILABLE, classify(nested(8)))
    }

    @Test
    fun unrecognisedSetupFailureFallsBackOnThePhase() {
        val failure = IOException("closed")
        // With no recognised cause, the same IOException maps to a different failure for each
        // phase.
        assertEquals(PushSetupFailure.LOCAL_STORAGE_UNAVAILABLE, PushSetupFailure.classify(PushSetupPhase.LOCAL_INSTALLATION, failure))
        assertEquals(PushSetupFailure.GOOGLE_CONNECTION_UNAVAILABLE, PushSetupFailure.classify(PushSetupPhase.GOOGLE_CONNECTION, failure))
        assertEquals(PushSetupFailure.GATEWAY_UNAVAILABLE, PushSetupFailure.classify(PushSetupPhase.GATEWAY_CONFIGURATION, failure))
    }

    @Test
    fun gateAnswersOnlyAfterSyncAndChoosesTheOldestRingingCall() {
        val gate = PushCallGate()
        // Both incoming_call and call_snapshot with state ringing register a call.
        gate.observe(message("incoming_call", "call-a", "ringing"))
        gate.observe(message("call_snapshot", "call-b", "ringing"))
        // Before sync_complete the gate answers nothing, even for a call it has seen.
        assertNull(gate.choose(null))
        assertFalse(gate.isActive("call-a"))
        gate.observe(message("sync_complete"))
        // With no id asked for, it picks the call observed first.
        assertEquals("call-a", gate.choose(null))
        assertEquals("call-b", gate.choose("call-b"))
        // An id it never saw as ringing gives null, not a fallback to another call.
        assertNull(gate.choose("call-c"))
        // Hangup removes call-a, so call-b becomes the oldest ringing call.
        gate.observe(message("hangup", "call-a"))
        assertEquals("call-b", gate.choose(null))
        // A snapshot whose state is not ringing also removes the call.
        gate.observe(message("call_snapshot", "call-b", "answered"))
        assertNull(gate.choose(null))
    }

    @Test
    fun accessDeniedClosesTheGateForGood() {
        val gate = PushCallGate()
        gate.observe(message("sync_complete"))
        gate.observe(message("incoming_call", "call-a", "ringing"))
        gate.observe(message("access_denied"))
        // Neither a later sync_complete nor a new ringing call reopens the gate after
        // access_denied.
        gate.observe(message("sync_complete"))
        gate.observe(message("incoming_call", "call-a", "ringing"))
        assertFalse(gate.isSynchronized())
        assertNull(gate.choose(null))
        var ran = false
        // whileActive returns false and never runs its block for a call on a closed gate.
        assertFalse(gate.whileActive("call-a") { ran = true })
        assertFalse(ran)
    }
}
