/*
 * Unit tests of CallCoordinator, CallEndPolicy, DoorDecisionState and CallViewState, run without
 * Android. FakeBackend records each image fetch and door command, and a test can swap in
 * suspending lambdas that throw or wait on CompletableDeferreds it completes later. MemoryCommands
 * keeps command ids in a map. Coordinators run in runTest's virtual time: nowMillis reads the test
 * scheduler and their coroutines run in backgroundScope, so advanceTimeBy and runCurrent decide
 * exactly when retries, expiries and held replies happen. failures collects whatever the
 * coordinator reports through onFailure.
 */
package com.garlavio.door.rules

import com.garlavio.door.calls.CallBackend
import com.garlavio.door.calls.CallCoordinator
import com.garlavio.door.calls.CallEnd
import com.garlavio.door.calls.CallEndPolicy
import com.garlavio.door.calls.CallEnding
import com.garlavio.door.calls.CallExit
import com.garlavio.door.calls.CallViewState
import com.garlavio.door.calls.DoorCommandStore
import com.garlavio.door.calls.DoorDecisionState
import com.garlavio.door.core.DoorCall
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.DoorOpenResult
import com.garlavio.door.core.OPAQUE_ID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Two distinct byte arrays used as stills; assertArrayEquals tells which of them reached the
 * state.
 */
private val JPEG_A = byteArrayOf(-1, -40, 1, -1, -39)
private val JPEG_B = byteArrayOf(-1, -40, 2, -1, -39)
/**
 * A sync_complete message with no call fields; sending it ends a synchronization.
 */
private val SYNC = DoorMessage("sync_complete", null, null, null)

/**
 * A completed result for the given call and command; passing stage "queued" gives a result that
 * answerAndOpen does not treat as an opened door.
 */
private fun opened(callID: String, commandID: String, stage: String = "dtmf_sent") =
    DoorOpenResult(callID, commandID, "completed", stage, "Door opened")

/**
 * Arguments are recorded before the swappable lambda runs, so a fetch or command that throws or is
 * still waiting is counted.
 */
private class FakeBackend : CallBackend {
    val fetched = mutableListOf<String>()
    val commandIDs = mutableListOf<String>()
    var image: suspend (String) -> ByteArray = { JPEG_A }
    var open: suspend (String, String) -> DoorOpenResult = { call, command -> opened(call, command) }
    override suspend fun fetchCurrentImage(callID: String): ByteArray {
        fetched += callID
        return image(callID)
    }
    override suspend fun answerAndOpen(callID: String, commandID: String): DoorOpenResult {
        commandIDs += commandID
        return open(callID, commandID)
    }
}

/**
 * getOrPut creates an id only on the first request for a call, which is how reuse of one command
 * id across attempts is checked; retained stays null until retainOnly is called and then holds the
 * last set passed.
 */
private class MemoryCommands : DoorCommandStore {
    val ids = mutableMapOf<String, String>()
    var retained: Set<String>? = null
    override suspend fun getOrCreate(callID: String, createID: () -> String) = ids.getOrPut(callID, createID)
    override suspend fun retainOnly(activeCallIDs: Set<String>) {
        retained = activeCallIDs
        ids.keys.retainAll(activeCallIDs)
    }
    override suspend fun remove(callID: String) { ids.remove(callID) }
}

class RuleCallsTest {
    private val backend = FakeBackend()
    private val commands = MemoryCommands()
    private val failures = mutableListOf<Throwable>()

    /**
     * backgroundScope coroutines are cancelled when runTest ends instead of being waited for, and
     * times read from the scheduler start at 0, so a value such as 60_000 is a point on the
     * virtual clock.
     */
    private fun TestScope.coordinator() = CallCoordinator(
        backgroundScope, backend, commands,
        nowMillis = { testScheduler.currentTime },
        onFailure = { failures += it },
    )

    // Connected, authorized and past the first sync.
    private suspend fun TestScope.ready() = coordinator().apply {
        setAccess(connected = true, authorized = true)
        onMessage(SYNC)
    }

    private suspend fun CallCoordinator.ring(id: String) = onMessage(DoorMessage("incoming_call", id, "Front", "ringing"))

    private val CallCoordinator.now get() = state.value

    // Rings call-a and sends its door command, holding the gateway's answer until the test gives it.
    private suspend fun TestScope.heldOpen(calls: CallCoordinator): Pair<CompletableDeferred<DoorOpenResult>, Deferred<DoorOpenResult?>> {
        calls.ring("call-a")
        runCurrent()
        val reply = CompletableDeferred<DoorOpenResult>()
        backend.open = { _, _ -> reply.await() }
        val result = async { calls.answerAndOpen() }
        runCurrent()
        return reply to result
    }

    @Test
    fun syncCompleteKeepsOnlyTheCallsItReported() = runTest {
        val calls = coordinator()
        // call-a rings before the first sync, so that sync reports it and retainOnly keeps
        // {call-a}.
        calls.setAccess(connected = true, authorized = true)
        calls.ring("call-a")
        calls.onMessage(SYNC)
        runCurrent()
        assertEquals(setOf("call-a"), commands.retained)
        assertEquals("call-a", calls.now.call?.callID)
        assertNull(calls.now.ended)

        // Plants a saved command id for call-a so that its removal can be seen.
        commands.ids["call-a"] = "0".repeat(32)
        // A new synchronization with no ring reports no calls, so call-a ends as ENDED and its
        // saved id is dropped.
        calls.beginSynchronization()
        calls.onMessage(SYNC)
        assertEquals(emptySet<String>(), commands.retained)
        assertNull(calls.now.call)
        assertEquals(CallEnd("call-a", CallEnding.ENDED), calls.now.ended)
        assertTrue(commands.ids.isEmpty())
    }

    @Test
    fun imageIsRetriedWhileUnavailableThenExpiresAsMissedAfterSixtySeconds() = runTest {
        val calls = ready()
        var unavailable = 2
        backend.image = { if (unavailable-- > 0) throw DoorFailure.Unavailable() else JPEG_A }
        calls.ring("call-a")
        advanceTimeBy(999)
        assertEquals(2, backend.fetched.size)
        assertNull(calls.now.image)
        advanceTimeBy(1)
        runCurrent()
        assertEquals(3, backend.fetched.size)
        assertArrayEquals(JPEG_A, calls.now.image)
        assertEquals(60_000L, calls.now.imageExpiresAtMillis)
        assertTrue(calls.now.mayAlert)
        assertTrue(failures.isEmpty())

        advanceTimeBy(59_000)
        assertNotNull(calls.now.image)
        runCurrent()
        assertNull(calls.now.image)
        assertEquals(CallEnd("call-a", CallEnding.MISSED), calls.now.ended)
        assertNull(calls.answerAndOpen())
        assertTrue(backend.commandIDs.isEmpty())
    }

    @Test
    fun imageLoadGivesUpAfterThreeUnavailableAnswers() = runTest {
        val calls = ready()
        backend.image = { throw DoorFailure.Unavailable() }
        calls.ring("call-a")
        advanceTimeBy(5_000)
        assertEquals(3, backend.fetched.size)
        assertNull(calls.now.image)
        assertFalse(calls.now.mayAlert)
        assertEquals("Camera unavailable. No call alert was sent.", calls.now.status)
        assertEquals(1, failures.size)
        assertTrue(failures.single() is DoorFailure.Unavailable)
    }

    @Test
    fun secondCallReplacesTheFirstCallsImageLoad() = runTest {
        val calls = ready()
        val replies = mapOf("call-a" to CompletableDeferred<ByteArray>(), "call-b" to CompletableDeferred())
        backend.image = { replies.getValue(it).await() }
        calls.ring("call-a")
        runCurrent()
        calls.ring("call-b")
        runCurrent()
        replies.getValue("call-a").complete(JPEG_A)
        runCurrent()
        assertEquals("call-b", calls.now.call?.callID)
        assertNull(calls.now.image)
        replies.getValue("call-b").complete(JPEG_B)
        runCurrent()
        assertArrayEquals(JPEG_B, calls.now.image)
        assertNull(calls.now.ended)
    }

    @Test
    fun declineDuringTheImageLoadDropsTheLoadedStill() = runTest {
        val calls = ready()
        val reply = CompletableDeferred<ByteArray>()
        backend.image = { reply.await() }
        calls.ring("call-a")
        runCurrent()
        calls.decline("call-a")
        reply.complete(JPEG_A)
        runCurrent()
        assertNull(calls.now.image)
        assertNull(calls.now.imageExpiresAtMillis)
        assertEquals(CallEnd("call-a", CallEnding.DECLINED), calls.now.ended)
    }

    @Test
    fun newRingsAreIgnoredWhileADoorCommandRuns() = runTest {
        val calls = ready()
        val (reply, result) = heldOpen(calls)
        assertTrue(calls.now.commandInFlight)
        calls.ring("call-b")
        runCurrent()
        assertEquals("call-a", calls.now.call?.callID)
        assertEquals(listOf("call-a"), backend.fetched)
        reply.complete(opened("call-a", backend.commandIDs.single()))
        assertNotNull(result.await())
        assertEquals(CallEnd("call-a", CallEnding.OPENED), calls.now.ended)
        assertFalse(calls.now.commandInFlight)
    }

    @Test
    fun lateSuccessStillMarksTheEndedCallOpened() = runTest {
        val calls = ready()
        val (reply, result) = heldOpen(calls)
        calls.onMessage(DoorMessage("hangup", "call-a", null, null))
        assertEquals(CallEnd("call-a", CallEnding.ENDED), calls.now.ended)
        reply.complete(opened("call-a", backend.commandIDs.single()))
        assertNotNull(result.await())
        assertEquals(CallEnd("call-a", CallEnding.OPENED), calls.now.ended)
    }

    @Test
    fun answerAndOpenSavesOneCommandIdPerCallAndReusesItOnRetry() = runTest {
        val calls = ready()
        calls.ring("call-a")
        runCurrent()
        assertNull(calls.answerAndOpen(expectedCallID = "call-b"))
        assertTrue(backend.commandIDs.isEmpty())

        backend.open = { _, _ -> throw DoorFailure.Unavailable() }
        assertNull(calls.answerAndOpen())
        assertTrue(calls.now.status.contains("saved command ID"))
        assertTrue(failures.single() is DoorFailure.Unavailable)
        backend.open = { call, command -> opened(call, command, stage = "queued") }
        assertNull(calls.answerAndOpen("call-a"))
        assertNull(calls.now.ended)
        backend.open = { call, command -> opened(call, command) }
        assertNotNull(calls.answerAndOpen("call-a"))

        assertEquals(3, backend.commandIDs.size)
        assertEquals(1, backend.commandIDs.toSet().size)
        assertTrue(OPAQUE_ID.matches(backend.commandIDs.first()))
        assertEquals(backend.commandIDs.first(), commands.ids["call-a"])
        assertEquals(CallEnd("call-a", CallEnding.OPENED), calls.now.ended)
    }

    @Test
    fun remoteEndStatesAndExitFollowThePolicy() {
        assertEquals(CallEnding.ANSWERED_ELSEWHERE, CallEndPolicy.remote("answered_elsewhere"))
        assertEquals(CallEnding.ANSWERED_ELSEWHERE, CallEndPolicy.remote("answered"))
        for (state in listOf("missed", "timed_out", "expired", "timeout")) {
            assertEquals(CallEnding.MISSED, CallEndPolicy.remote(state))
        }
        for (state in listOf(null, "completed", "Missed", "")) {
            assertEquals(CallEnding.ENDED, CallEndPolicy.remote(state))
        }
        assertEquals(CallExit.HOME, CallEndPolicy.exit(isTabletHome = true))
        assertEquals(CallExit.BACKGROUND, CallEndPolicy.exit(isTabletHome = false))
    }

    @Test
    fun decisionIsMadeOnceDismissHidesAndOpenStaysVisible() {
        val decision = DoorDecisionState()
        assertFalse(decision.visible)
        decision.arrive("call-a")
        assertTrue(decision.visible && decision.canChoose)
        assertTrue(decision.dismiss("call-a"))
        assertFalse(decision.visible)
        assertFalse(decision.open("call-a"))
        decision.arrive("call-a")
        assertFalse(decision.visible || decision.canChoose)

        assertTrue(decision.open("call-b"))
        assertTrue(decision.visible)
        assertFalse(decision.canChoose)
        assertFalse(decision.dismiss("call-b"))
        assertTrue(decision.visible)
        decision.clear()
        assertFalse(decision.visible)
    }

    @Test
    fun callMayAlertOnlyWithAnImageAndNoEnding() {
        val ringing = CallViewState(call = DoorCall("call-a", "Front"), image = JPEG_A)
        assertTrue(ringing.mayAlert)
        assertFalse(ringing.copy(image = null).mayAlert)
        assertFalse(ringing.copy(ended = CallEnd("call-a", CallEnding.DECLINED)).mayAlert)
        assertFalse(ringing.copy(call = null).mayAlert)
    }
}
