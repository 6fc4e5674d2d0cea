/*
 * Tests session and message rules from the core package against an in-memory SessionStore and a
 * scripted GatewayApi, with a clock the test moves by hand. SessionManager takes its current time
 * from the `clock` field, persists through MemoryStore and reaches the network only through
 * FakeApi, whose call log shows the order of health, refresh and recover. The tests cover identity
 * validity and JSON loading, phone and enrollment-QR parsing, renewal and its fallbacks,
 * epoch-guarded revocation, sign-out during renewal, the UTF-8 size limit on door messages and
 * call-id rules.
 */
package com.garlavio.door.rules

import com.garlavio.door.core.DeviceEnrollment
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorIdentity
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.GatewayApi
import com.garlavio.door.core.SessionManager
import com.garlavio.door.core.SessionStore
import com.garlavio.door.core.normalizePhone
import com.garlavio.door.core.validCallID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Runs [block] and passes only if it throws a [T]. */
internal inline fun <reified T : Throwable> expectFailure(block: () -> Unit) {
    try {
        block()
    } catch (error: Throwable) {
        // Any other throwable is rethrown, so an unexpected failure keeps its own type and
        // message.
        if (error is T) return
        throw error
    }
    // Reached only when the block returns normally; fail sits outside the try, so its
    // AssertionError is never caught above.
    fail("expected ${T::class.simpleName}")
}

/**
 * A fixed time in seconds, held as a Double like every expiry passed to DoorIdentity.
 */
private const val NOW = 1_700_000_000.0
private const val TOKEN0 = "header.body0.signature0"
private const val TOKEN1 = "header.body1.signature1"
/**
 * Each is 40 characters, a length isValid accepts, unlike "short" and "not a proof" in the tests
 * below.
 */
private val REFRESH0 = "r".repeat(40)
private val REFRESH1 = "s".repeat(40)
private val PROOF = "p".repeat(40)

/**
 * The defaults describe a live session: the access token ends an hour after NOW and the refresh
 * token a day after.
 */
private fun identity(
    token: String = TOKEN0,
    expiresAt: Double = NOW + 3_600,
    refreshToken: String? = REFRESH0,
    refreshExpiresAt: Double? = NOW + 86_400,
    recoveryProof: String? = null,
    refreshPending: Boolean = false,
) = DoorIdentity(
    token, "+14165550123", "Lobby tablet", expiresAt, false,
    refreshToken, refreshExpiresAt, recoveryProof, refreshPending,
)

/**
 * Holds only the last identity saved, so tests can check exactly what SessionManager persisted or
 * cleared.
 */
private class MemoryStore : SessionStore {
    var saved: DoorIdentity? = null
    override suspend fun load() = saved
    override suspend fun save(identity: DoorIdentity) { saved = identity }
    override suspend fun clear() { saved = null }
}

/**
 * Logs every call as "name" or "name:argument" in call order; refresh and recover fail the test
 * unless a test sets its own handler.
 */
private class FakeApi : GatewayApi {
    val calls = mutableListOf<String>()
    /**
     * fail throws an AssertionError, so the throw after it only satisfies the return type.
     */
    var onRefresh: suspend (String) -> DoorIdentity = { fail("refresh not expected"); throw AssertionError() }
    var onRecover: suspend (String) -> DoorIdentity = { fail("recover not expected"); throw AssertionError() }
    override suspend fun health() { calls += "health" }
    override suspend fun refresh(refreshToken: String): DoorIdentity {
        calls += "refresh:$refreshToken"
        return onRefresh(refreshToken)
    }
    override suspend fun recover(recoveryProof: String): DoorIdentity {
        calls += "recover:$recoveryProof"
        return onRecover(recoveryProof)
    }
}

class RuleCoreTest {
    private var clock = NOW
    private val store = MemoryStore()
    private val api = FakeApi()
    /**
     * SessionManager reads time through this lambda, so `clock += 1` in a test moves its idea of
     * now.
     */
    private val sessions = SessionManager(store, api) { clock }
    private val renewed = identity(token = TOKEN1, refreshToken = REFRESH1)

    @Test
    fun expiredAccessTokenIsValidOnlyWithAWayToRenewIt() {
        val expired = identity(expiresAt = NOW - 1)
        assertTrue(expired.isValid(NOW))
        // A refresh expiry equal to now already counts as expired.
        assertFalse(expired.copy(refreshExpiresAt = NOW).isValid(NOW))
        assertFalse(expired.copy(refreshExpiresAt = Double.POSITIVE_INFINITY).isValid(NOW))
        assertFalse(expired.copy(refreshToken = "short").isValid(NOW))
        // With a refresh pending and no refresh token, only a well-formed recovery proof keeps the
        // expired identity valid.
        val pending = expired.copy(refreshToken = null, refreshPending = true)
        assertTrue(pending.copy(recoveryProof = PROOF).isValid(NOW))
        assertFalse(pending.isValid(NOW))
    }

    @Test
    fun malformedRecoveryProofIsRefusedEvenWithALiveToken() {
        assertTrue(identity(recoveryProof = PROOF).isValid(NOW))
        assertFalse(identity(recoveryProof = "not a proof").isValid(NOW))
    }

    @Test
    fun storedIdentityIsReadOnlyWithFiniteExpiriesAndAUsableRenewal() {
        // The access token expired a minute ago, yet the identity still loads because its refresh
        // token is live until NOW + 86,400.
        val stored = identity(expiresAt = NOW - 60).toJson()
        assertEquals(TOKEN0, DoorIdentity.fromJson(stored, NOW).token)
        // Copied through a map, since JSONObject's own parser and put refuse NaN and infinities.
        fun with(key: String, value: Any) =
            JSONObject(stored.keys().asSequence().associateWith(stored::get) + (key to value))
        // Each copy changes one field: an expiry of NaN, an expiry written as a string, an
        // infinite refresh expiry and a null refresh expiry.
        val refused = listOf(
            with("expiresAt", Double.NaN),
            with("expiresAt", "${NOW + 60}"),
            with("refreshExpiresAt", Double.POSITIVE_INFINITY),
            with("refreshExpiresAt", JSONObject.NULL),
        )
        for (value in refused) {
            expectFailure<DoorFailure.InvalidResponse> { DoorIdentity.fromJson(value, NOW) }
        }
    }

    @Test
    fun phoneNumbersNormaliseToE164() {
        assertEquals("+14165550123", normalizePhone("(416) 555-0123"))
        assertEquals("+14165550123", normalizePhone("416.555.0123"))
        assertEquals("+442079460958", normalizePhone("+44 20 7946 0958"))
        assertEquals("+14165550123", normalizePhone("+1 416 555 0123"))
        // Eleven digits with no plus, seven digits, a country code starting with 0, a letter and
        // an empty string all give null.
        for (bad in listOf("14165550123", "555-0123", "+04165550123", "416555012x", "")) {
            assertNull(bad, normalizePhone(bad))
        }
    }

    @Test
    fun enrollmentQrMustMatchTheExactFormat() {
        // The request id is 32 lowercase hex characters and the verifier 64.
        val request = "0123456789abcdef".repeat(2)
        val verifier = "fedcba9876543210".repeat(4)
        val qr = "https://door-service.example/android/enroll#request=$request&verifier=$verifier"
        assertEquals(request, DeviceEnrollment.parse(qr).requestID)
        assertEquals(verifier, DeviceEnrollment.parse(qr).verifier)
        // Refused: an uppercase verifier, an extra parameter, a query in place of the fragment, a
        // 31-character request id and a host that only starts with the real one.
        val refused = listOf(
            qr.replace(verifier, verifier.uppercase()),
            "$qr&extra=1",
            qr.replace("#request", "?request"),
            qr.replace(request, request.drop(1)),
            qr.replace("https://door-service.example", "https://door-service.example.evil"),
        )
        for (value in refused) expectFailure<DoorFailure.Rejected> { DeviceEnrollment.parse(value) }
    }

    @Test
    fun tokenIsRenewedThroughRefreshOnceSixtySecondsRemain() = runTest {
        api.onRefresh = { renewed }
        // 61 seconds remain, so the first accessToken returns the stored token with no network
        // calls; after one more second exactly 60 remain, which triggers health, then refresh.
        sessions.accept(identity(expiresAt = NOW + 61))
        assertEquals(TOKEN0, sessions.accessToken())
        assertTrue(api.calls.isEmpty())
        clock += 1
        assertEquals(TOKEN1, sessions.accessToken())
        assertEquals(listOf("health", "refresh:$REFRESH0"), api.calls)
        assertEquals(renewed, store.saved)
        assertEquals(renewed, sessions.identity.value)
    }

    @Test
    fun refusedRefreshFallsBackToRecoveryOnlyWithAProof() = runTest {
        api.onRefresh = { throw DoorFailure.SessionExpired() }
        api.onRecover = { renewed }
        // SessionExpired from refresh moves on to recover with the stored proof; in the second
        // half there is no proof, so the failure reaches the caller.
        sessions.accept(identity(expiresAt = NOW + 10, recoveryProof = PROOF))
        assertEquals(TOKEN1, sessions.accessToken())
        assertEquals(listOf("health", "refresh:$REFRESH0", "recover:$PROOF"), api.calls)

        sessions.accept(identity(expiresAt = NOW + 10))
        api.calls.clear()
        expectFailure<DoorFailure.SessionExpired> { sessions.accessToken() }
        assertEquals(listOf("health", "refresh:$REFRESH0"), api.calls)
    }

    @Test
    fun interruptedRefreshIsNotRepeatedTheNextRenewalRecovers() = runTest {
        api.onRefresh = { throw DoorFailure.Unavailable() }
        // A refresh that fails with Unavailable is saved as pending, and the next renewal goes
        // straight from health to recover without resending the refresh token.
        sessions.accept(identity(expiresAt = NOW + 10, recoveryProof = PROOF))
        expectFailure<DoorFailure.Unavailable> { sessions.accessToken() }
        assertTrue(store.saved!!.refreshPending)
        api.calls.clear()
        api.onRecover = { renewed }
        assertEquals(TOKEN1, sessions.accessToken())
        assertEquals(listOf("health", "recover:$PROOF"), api.calls)
    }

    @Test
    fun renewalKeepingTheTokenOrChangingPhoneIsRejected() = runTest {
        // A renewal that returns the same access token, or a different phone, is refused; the old
        // refresh token stays stored and the published phone is unchanged.
        for (bad in listOf(renewed.copy(token = TOKEN0), renewed.copy(phone = "+14165550199"))) {
            api.onRefresh = { bad }
            sessions.accept(identity(expiresAt = NOW + 10))
            expectFailure<DoorFailure.InvalidResponse> { sessions.accessToken() }
            assertEquals(REFRESH0, store.saved?.refreshToken)
            assertEquals("+14165550123", sessions.identity.value?.phone)
        }
    }

    @Test
    fun revokeActsOnlyForTheEpochItWasReadAt() = runTest {
        // Each accept raises authorizationEpoch by one; revoke with the older epoch returns false
        // and leaves the store alone, while revoke with the current epoch clears both store and
        // identity.
        sessions.accept(identity())
        val before = sessions.authorizationEpoch
        sessions.accept(renewed)
        assertEquals(before + 1, sessions.authorizationEpoch)
        assertFalse(sessions.revoke(before))
        assertEquals(renewed, store.saved)
        assertTrue(sessions.revoke(sessions.authorizationEpoch))
        assertNull(store.saved)
        assertNull(sessions.identity.value)
    }

    @Test
    fun signOutDuringRenewalFailsItAsReplacedAndNothingIsStored() = runTest {
        val reply = CompletableDeferred<DoorIdentity>()
        api.onRefresh = { reply.await() }
        sessions.accept(identity(expiresAt = NOW + 10))
        // runCurrent leaves the renewal suspended in reply.await; signOut then runs, and when the
        // reply arrives the renewal fails as Replaced rather than saving the new identity.
        val renewal = async { runCatching { sessions.accessToken() } }
        runCurrent()
        launch { sessions.signOut() }
        runCurrent()
        reply.complete(renewed)
        advanceUntilIdle()
        assertTrue(renewal.await().exceptionOrNull() is DoorFailure.Replaced)
        assertNull(store.saved)
        assertNull(sessions.identity.value)
    }

    @Test
    fun revokedDuringRenewalClearsTheSession() = runTest {
        // Revoked from refresh clears the session and raises the epoch by one, so the next
        // accessToken finds no session and fails with SessionExpired.
        api.onRefresh = { throw DoorFailure.Revoked() }
        sessions.accept(identity(expiresAt = NOW + 10))
        val epoch = sessions.authorizationEpoch
        expectFailure<DoorFailure.Revoked> { sessions.accessToken() }
        assertNull(store.saved)
        assertNull(sessions.identity.value)
        assertEquals(epoch + 1, sessions.authorizationEpoch)
        expectFailure<DoorFailure.SessionExpired> { sessions.accessToken() }
    }

    @Test
    fun doorMessageLimitCountsUtf8Bytes() {
        // Pads the caller field so the frame reaches the given UTF-8 size: the empty frame is 29
        // bytes, so "a" gives 16,355 fillers and exactly 16,384 bytes, which is accepted.
        fun message(bytes: Int, filler: String): String {
            val frame = "{\"type\":\"hangup\",\"caller\":\"\"}"
            val count = (bytes - frame.length) / filler.toByteArray().size
            return frame.replace("\"caller\":\"\"", "\"caller\":\"${filler.repeat(count)}\"")
        }
        assertEquals("hangup", DoorMessage.parse(message(16 * 1024, "a")).type)
        // "é" is 2 bytes, so (16,387 − 29) / 2 = 8,179 fillers give 16,387 bytes in only 8,208
        // characters; the message is refused on bytes, not on characters.
        val wide = message(16 * 1024 + 3, "é")
        assertTrue(wide.length < 16 * 1024)
        expectFailure<DoorFailure.InvalidResponse> { DoorMessage.parse(wide) }
    }

    @Test
    fun onlyARingingCallWithAValidIdIsARingingCall() {
        // The caller " Unit\n4 " comes out as "Unit4", so spaces and the newline are dropped.
        val ringing = DoorMessage.parse("{\"type\":\"incoming_call\",\"callId\":\"call-1\",\"caller\":\" Unit\\n4 \",\"state\":\"ringing\"}")
        assertEquals("call-1", ringing.ringingCall?.callID)
        assertEquals("Unit4", ringing.ringingCall?.caller)
        // incoming_call and call_snapshot both count when the state is ringing and the id is
        // valid; another type, another state, a path-like id or no id gives null.
        assertEquals("call-1", ringing.copy(type = "call_snapshot").ringingCall?.callID)
        assertNull(ringing.copy(type = "hangup").ringingCall)
        assertNull(ringing.copy(state = "answered").ringingCall)
        assertNull(ringing.copy(callID = "../calls").ringingCall)
        assertNull(ringing.copy(callID = null).ringingCall)
    }

    @Test
    fun callIdsAreUrlSafeAndAcceptTheDoorCheckId() {
        // The door-check id is "builders-door-check-" plus 64 hex characters; 128 characters is
        // the longest id accepted.
        assertTrue(validCallID("builders-door-check-" + "0123456789abcdef".repeat(4)))
        assertTrue(validCallID("a".repeat(128)))
        // Refused: 129 characters, a leading dash or underscore, a slash, a space and the empty
        // string.
        for (bad in listOf("a".repeat(129), "-call", "_call", "call/1", "call 1", "")) {
            assertFalse(bad, validCallID(bad))
        }
    }
}
