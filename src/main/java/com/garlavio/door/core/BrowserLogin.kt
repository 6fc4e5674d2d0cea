/*
 * Runs one sign-in attempt at a time, either a browser flow (begin, then exchange with the same
 * BrowserSignIn) or a device enrollment. Each start first calls cancel under startLock, then
 * publishes a fresh Attempt in current. complete moves the attempt's phase by compare-and-set and
 * hands the identity to sessions.accept. cancel marks the attempt CANCELLED and bumps generation,
 * so a start that is still running throws Replaced.
 */
package com.garlavio.door.core

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates a single browser or device-enrollment sign-in attempt.
 * Starting an attempt is serialized through a private lock and cancels any
 * previous attempt first; a generation counter detects starts that were
 * cancelled while in flight.
 */
class BrowserLogin(
    private val client: GatewayClient,
    private val sessions: SessionManager,
) {

    /**
     * Flow: ACTIVE to DISPATCHED while exchanging, back to ACTIVE on a null result, COMMITTING
     * inside the accept guard, then COMPLETE; a failure turns DISPATCHED into UNCERTAIN and
     * COMMITTING into UNSAVED.
     */
    private enum class Phase { ACTIVE, DISPATCHED, COMMITTING, UNSAVED, COMPLETE, CANCELLED, UNCERTAIN }
    private class Attempt(val challenge: BrowserSignIn? = null) {
        /**
         * Kept so that a retry from UNSAVED reuses the identity instead of exchanging again.
         */
        @Volatile var validatedIdentity: DoorIdentity? = null
        val phase = AtomicReference(Phase.ACTIVE)
    }

    private val current = AtomicReference<Attempt?>()
    /**
     * Raised by every successful cancel; a start compares it before and after its own steps.
     */
    private val generation = AtomicLong()
    private val startLock = Mutex()

    suspend fun begin(): BrowserSignIn = startLock.withLock {
        if (!cancel()) throw DoorFailure.Rejected("Finishing sign-in. Please wait.")
        val gen = generation.get()
        val signIn = client.beginBrowserSignIn()
        // A cancel during the network call discards this sign-in.
        if (generation.get() != gen) throw DoorFailure.Replaced()
        val attempt = Attempt(signIn)
        current.set(attempt)
        // cancel does not take startLock, so it may slip in between the check above and the set.
        if (generation.get() != gen) {
            current.compareAndSet(attempt, null)
            attempt.phase.set(Phase.CANCELLED)
            throw DoorFailure.Replaced()
        }
        signIn
    }

    suspend fun exchange(signIn: BrowserSignIn): Boolean {
        val attempt = current.get()
        // The reference check accepts only the exact object begin returned.
        if (attempt == null || attempt.challenge !== signIn) throw DoorFailure.Replaced()
        return complete(attempt) { client.exchangeBrowserSignIn(signIn) }
    }

    suspend fun enroll(enrollment: DeviceEnrollment): Boolean {
        val attempt = startLock.withLock {
            if (!cancel()) throw DoorFailure.Rejected("Finishing sign-in. Please wait.")
            val gen = generation.get()
            Attempt().also {
                current.set(it)
                if (generation.get() != gen) {
                    current.compareAndSet(it, null)
                    it.phase.set(Phase.CANCELLED)
                    throw DoorFailure.Replaced()
                }
            }
        }
        return complete(attempt) {
            // The session token is sent only while unexpired; otherwise null is passed.
            val session = sessions.identity.value?.takeIf { it.expiresAt > nowSeconds() }?.token
            client.enrollDevice(enrollment, session)
        }
    }

    private suspend fun complete(attempt: Attempt, exchange: suspend () -> DoorIdentity?): Boolean {
        // A second concurrent call finds DISPATCHED and fails.
        if (!attempt.phase.compareAndSet(Phase.ACTIVE, Phase.DISPATCHED) &&
            !attempt.phase.compareAndSet(Phase.UNSAVED, Phase.DISPATCHED)
        ) throw DoorFailure.Replaced()
        try {
            val identity = attempt.validatedIdentity ?: exchange()
            if (current.get() !== attempt) throw DoorFailure.Replaced()
            if (identity == null) {
                // A null identity means not finished yet: the attempt returns to ACTIVE so the
                // caller can poll again.
                if (!attempt.phase.compareAndSet(Phase.DISPATCHED, Phase.ACTIVE)) throw DoorFailure.Replaced()
                return false
            }
            attempt.validatedIdentity = identity
            // Passing the guard puts the attempt in COMMITTING, which makes cancel return false.
            sessions.accept(identity) {
                current.get() === attempt && attempt.phase.compareAndSet(Phase.DISPATCHED, Phase.COMMITTING)
            }
            attempt.phase.set(Phase.COMPLETE)
            return true
        } catch (failure: Throwable) {
            attempt.phase.compareAndSet(Phase.DISPATCHED, Phase.UNCERTAIN)
            attempt.phase.compareAndSet(Phase.COMMITTING, Phase.UNSAVED)
            throw failure
        }
    }

    /**
     * Cancels the current attempt and invalidates any start in progress.
     * Returns false while an attempt is committing its identity.
     */
    fun cancel(): Boolean {
        var attempt: Attempt?
        while (true) {
            attempt = current.get()
            val phase = attempt?.phase?.get()
            if (phase == Phase.COMMITTING) return false
            // A lost compare-and-set race loops and rereads the phase.
            if (attempt == null || phase == Phase.CANCELLED ||
                attempt.phase.compareAndSet(phase, Phase.CANCELLED)) break
        }
        generation.incrementAndGet()
        // Compare-and-set leaves a newer attempt in place.
        current.compareAndSet(attempt, null)
        return true
    }
}
