/*
 * Checks three tablet rules with JUnit: when ListenerRecovery.attempt restarts the listener and
 * how a denial maps to a WorkManager result, when a LobbyImageLease token is still current, and
 * which names validDeviceName accepts.
 */
package com.garlavio.door.rules

import androidx.work.ListenableWorker
import com.garlavio.door.ListenerRecovery
import com.garlavio.door.ListenerRecovery.RestartResult
import com.garlavio.door.core.LobbyImageLease
import com.garlavio.door.core.validDeviceName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleTabletTest {
    @Test
    fun restartStartsOnlyWhenUnlockedAndEnabledAndARefusalIsRetried() {
        // Throws if called, so the first two cases also prove neither callback is consulted.
        val never = { error("not asked") }
        assertEquals(RestartResult.DISABLED, ListenerRecovery.attempt(true, true, never, never))
        assertEquals(RestartResult.LOCKED, ListenerRecovery.attempt(false, false, never, never))
        assertEquals(RestartResult.DISABLED, ListenerRecovery.attempt(false, true, { false }, never))
        assertEquals(RestartResult.DENIED, ListenerRecovery.attempt(false, true, { true }, { false }))
        // A denied restart becomes a retry, so WorkManager runs the work again.
        assertEquals(ListenableWorker.Result.retry(), ListenerRecovery.workerResult(RestartResult.DENIED))
    }

    @Test
    fun lobbyLeaseHoldsOnlyForTheNewestLoadUnderTheSameAuthorization() {
        val lease = LobbyImageLease()
        val first = lease.begin(1)
        assertTrue(lease.isCurrent(first, 1))
        // A token holds only for the authorization value it was begun with.
        assertFalse(lease.isCurrent(first, 2))
        val second = lease.begin(1)
        // A newer begin makes every older token stale.
        assertFalse(lease.isCurrent(first, 1))
        lease.clear()
        assertFalse(lease.isCurrent(second, 1))
    }

    @Test
    fun deviceNameIsOneToEightyCodePointsWithoutControlCharacters() {
        // Each door emoji is one code point but two UTF-16 chars, so 80 of them (160 chars) pass:
        // the limit counts code points.
        assertTrue(validDeviceName("🚪".repeat(80)))
        assertFalse(validDeviceName("a".repeat(81)))
        // Blank text, a newline and the U+2028 line separator are each refused.
        for (bad in listOf("", "  ", "Front\ndesk", "Front\u2028desk")) assertFalse(bad, validDeviceName(bad))
    }
}
