/*
 * Keeps the current door identity, guarding every change with one mutex and an epoch counter that
 * accept, signOut, revoke and a Revoked renewal each advance. A call that read the epoch earlier
 * fails with Replaced through ensureCurrent once another change has advanced it. restore loads the
 * stored identity once, accept validates and saves a new one, and accessToken returns the token or
 * renews it by refresh or recovery. Observers follow changes through the identity StateFlow.
 */
package com.garlavio.door.core

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionManager(
    private val store: SessionStore,
    private val api: GatewayApi,
    private val now: () -> Double = ::nowSeconds,
) {
    private val lock = Mutex()
    private val epoch = AtomicLong()
    private val current = MutableStateFlow<DoorIdentity?>(null)
    val identity: StateFlow<DoorIdentity?> = current
    val authorizationEpoch: Long get() = epoch.get()
    /**
     * Holds a renewed identity whose save may have failed, so the next accessToken call retries
     * that save first.
     */
    private var unsavedRenewal: DoorIdentity? = null

    suspend fun restore(): DoorIdentity? = lock.withLock {
        current.value?.let { return@withLock it }
        val attempt = epoch.get()
        val stored = store.load()
        ensureCurrent(attempt)
        // A stored identity that is no longer valid is dropped rather than published.
        current.value = stored?.takeIf { it.isValid(now()) }
        current.value
    }

    @Throws(DoorFailure.InvalidResponse::class, DoorFailure.Replaced::class)
    suspend fun accept(identity: DoorIdentity, canAccept: () -> Boolean = { true }) = lock.withLock {
        val attempt = epoch.get()
        if (!identity.isValid(now())) throw DoorFailure.InvalidResponse()
        if (!canAccept()) throw DoorFailure.Replaced()
        store.save(identity)
        if (!epoch.compareAndSet(attempt, attempt + 1)) throw DoorFailure.Replaced()
        unsavedRenewal = null
        current.value = identity
    }

    suspend fun signOut() {
        // Advancing the epoch before waiting for the lock makes an accessToken call holding the
        // lock fail its next ensureCurrent instead of publishing after sign-out.
        epoch.incrementAndGet()
        lock.withLock { current.value = null; unsavedRenewal = null; store.clear() }
    }
    suspend fun revoke() = signOut()
    /**
     * Clears the session only if nothing advanced the epoch since the caller read
     * authorizationEpoch, and returns false otherwise.
     */
    suspend fun revoke(expectedEpoch: Long): Boolean = lock.withLock {
        if (!epoch.compareAndSet(expectedEpoch, expectedEpoch + 1)) return@withLock false
        current.value = null
        unsavedRenewal = null
        store.clear()
        true
    }

    suspend fun accessToken(force: Boolean = false): String = lock.withLock {
        val attempt = epoch.get()
        val identity = current.value ?: throw DoorFailure.SessionExpired()
        try {
            unsavedRenewal?.let {
                store.save(it)
                ensureCurrent(attempt)
                current.value = it
                unsavedRenewal = null
                return@withLock it.token
            }
            // With expiresAt 1000 and now 950, 1000 > 1010 is false, so the token is renewed: it
            // is reused only with over 60 seconds left.
            if (!force && !identity.refreshPending && identity.expiresAt > now() + 60) return@withLock identity.token
            if (!identity.refreshPending && !identity.hasUsableRefresh(now())) throw DoorFailure.SessionExpired()
            api.health()
            ensureCurrent(attempt)
            val renewed = if (identity.refreshPending) {
                if (!identity.hasRecoveryProof()) throw DoorFailure.SessionExpired()
                api.recover(identity.recoveryProof!!)
            } else {
                // Saving the pending flag before refresh means an interrupted refresh is resumed
                // through the recovery branch rather than by sending the refresh token again.
                val pending = identity.copy(refreshPending = true)
                store.save(pending)
                ensureCurrent(attempt)
                current.value = pending
                try {
                    api.refresh(identity.refreshToken!!)
                } catch (refreshError: DoorFailure.SessionExpired) {
                    if (!identity.hasRecoveryProof()) throw refreshError
                    api.recover(identity.recoveryProof!!)
                }
            }
            ensureCurrent(attempt)
            // The renewal must keep the same phone and delegation and replace both tokens.
            if (!renewed.isValid(now()) || !renewed.hasUsableRefresh(now()) ||
                renewed.refreshPending ||
                renewed.expiresAt <= now() ||
                renewed.phone != identity.phone ||
                renewed.delegated != identity.delegated ||
                renewed.token == identity.token ||
                renewed.refreshToken == identity.refreshToken
            ) throw DoorFailure.InvalidResponse()
            unsavedRenewal = renewed
            store.save(renewed)
            ensureCurrent(attempt)
            current.value = renewed
            unsavedRenewal = null
            renewed.token
        } catch (error: DoorFailure.Revoked) {
            // Clears the session only if this call's epoch is still current, and otherwise reports
            // Replaced.
            if (!epoch.compareAndSet(attempt, attempt + 1)) throw DoorFailure.Replaced()
            current.value = null
            unsavedRenewal = null
            store.clear()
            throw error
        }
    }

    private fun ensureCurrent(attempt: Long) {
        if (epoch.get() != attempt) throw DoorFailure.Replaced()
    }
}
