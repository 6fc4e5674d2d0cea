/*
 * Registers this device for push delivery with the gateway on behalf of the signed-in owner and
 * publishes progress and outcome through a status flow. refresh runs one attempt at a time under a
 * mutex. Each attempt fetches the gateway push config, initializes Firebase, obtains a push token,
 * reuses or creates a stored installation record, and then registers that record with the gateway.
 * disable bumps a generation counter so any running attempt treats itself as stale, rotates the
 * reset value so the stored installation no longer matches, and asks the gateway in the background
 * to drop the installation.
 */
package com.garlavio.door.push

import android.content.Context
import com.garlavio.door.DoorGraph
import com.garlavio.door.ListeningPreferences
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.OPAQUE_ID
import com.garlavio.door.core.newOpaqueID
import com.garlavio.door.core.nowSeconds
import com.garlavio.door.telemetry.Notomo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class DoorPushRegistration(
    context: Context,
    internal val graph: DoorGraph,
) {
    private val context = context.applicationContext
    private val mutex = Mutex()
    /**
     * Incremented only by disable. refresh captures it at the start and compares against it, and
     * synchronized(generation) pairs disable's increment with refresh's final check.
     */
    private val generation = AtomicLong()
    /**
     * Wall-clock millis before which a non-forced refresh is skipped while unregistered; 0 means
     * no wait. Set to now+300000 when config is missing and now+60000 after other failures.
     */
    private var retryAfter = 0L
    /**
     * Access token of the last successful registration; a non-forced refresh with the same token
     * and a registered status finishes without network calls.
     */
    private var registeredAccess: String? = null
    /**
     * Last installation record chosen by refresh; disable reads it to decide whether to
     * unregister.
     */
    private var record: Record? = null
    /**
     * Owner epoch of the last chosen record; while null, a stored file is accepted for any epoch.
     */
    internal var epoch: Long? = null
    /**
     * SupervisorJob keeps one failed unregister launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mutable = MutableStateFlow(PushRegistrationStatus())
    val state: StateFlow<PushRegistrationStatus> = mutable.asStateFlow()

    suspend fun refresh(ownerEpoch: Long, force: Boolean = false) {
        mutex.withLock {
            val attempt = generation.get()
            // An attempt stays valid only while listening is on and the owner is unchanged.
            fun current() = ListeningPreferences.enabled(context) &&
                generation.get() == attempt &&
                graph.sessions.authorizationEpoch == ownerEpoch &&
                graph.sessions.identity.value != null
            if (!current()) return
            // Example: a failure at 1000000 ms sets retryAfter to 1060000; a non-forced call at
            // 1030000 returns here, while a forced one proceeds.
            if (!force && !mutable.value.registered && System.currentTimeMillis() < retryAfter) return
            val identity = graph.sessions.identity.value ?: return
            // Tracked so a failure or timeout can be classified by the step that was running.
            var phase = PushSetupPhase.GATEWAY_CONFIGURATION
            fun report(next: PushSetupPhase) {
                phase = next
                // Publishing only while current keeps a stale attempt from overwriting the status
                // disable set.
                if (current()) mutable.value = PushRegistrationStatus(false, next.detail)
            }
            try {
                withTimeout(25_000) {
                    var access = graph.sessions.accessToken()
                    // return@withTimeout leaves the timeout block, which also ends the locked
                    // section.
                    if (!force && access == registeredAccess && mutable.value.registered) return@withTimeout
                    report(PushSetupPhase.GATEWAY_CONFIGURATION)
                    val config = graph.client.androidPushConfig(access)
                    if (!current()) return@withTimeout
                    // A null config disables Firebase and sets the longer five-minute retry delay.
                    if (config == null) {
                        Notomo.report("push_failed", "Push")
                        retryAfter = System.currentTimeMillis() + 300_000
                        FirebaseBootstrap.disable(context)
                        mutable.value = PushRegistrationStatus(
                            false,
                            "Push is not configured on the gateway. The background listener is the fallback.",
                        )
                        return@withTimeout
                    }
                    // Throws InvalidResponse on a malformed token, which the generic handler below
                    // reports.
                    val authenticatedAt = authenticationTime(identity.token)
                    report(PushSetupPhase.GOOGLE_CONNECTION)
                    val firebase = FirebaseBootstrap.initialize(context, config)
                    val push = try {
                        FirebaseBootstrap.token(firebase)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // When Play services are not reported as SUCCESS, the error is replaced by
                        // GooglePushUnavailable.
                        val unavailable = GoogleApiAvailabilityLight.getInstance()
                            .isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
                        throw if (unavailable) GooglePushUnavailable() else error
                    }
                    if (!current()) return@withTimeout
                    report(PushSetupPhase.LOCAL_INSTALLATION)
                    // Empty until disable first writes a fresh value here.
                    val reset = context.getSharedPreferences("push-owner", Context.MODE_PRIVATE)
                        .getString("reset", "")!!
                    // The saved installation is reused only while it still belongs to this owner.
                    val record = withContext(Dispatchers.IO) {
                        val stored = graph.files.read("push-installation")?.let {
                            val value = JSONObject(it)
                            Record(
                                value.getString("phone"),
                                value.getLong("authenticatedAt"),
                                value.getString("id"),
                                value.optString("reset"),
                            )
                        }
                        // Example: after disable rotates reset, stored.reset differs, so a new id
                        // is generated and written; a new sign-in changes authenticatedAt with the
                        // same effect. optString reads a missing reset as empty.
                        if (
                            stored != null &&
                            stored.phone == identity.phone &&
                            stored.authenticatedAt == authenticatedAt &&
                            stored.reset == reset &&
                            stored.id.matches(OPAQUE_ID) &&
                            (epoch == null || epoch == ownerEpoch)
                        ) stored else Record(
                            identity.phone,
                            authenticatedAt,
                            newOpaqueID(),
                            reset,
                        ).also { value ->
                            graph.files.write(
                                "push-installation",
                                JSONObject()
                                    .put("phone", value.phone)
                                    .put("authenticatedAt", value.authenticatedAt)
                                    .put("id", value.id)
                                    .put("reset", reset)
                                    .toString(),
                            )
                        }
                    }
                    this@DoorPushRegistration.record = record
                    epoch = ownerEpoch
                    report(PushSetupPhase.GATEWAY_REGISTRATION)
                    // A missing network confirmation is resolved once and the registration retried.
                    repeat(2) {
                        if (!current()) return@withTimeout
                        access = graph.sessions.accessToken()
                        try {
                            graph.client.registerAndroidPush(access, record.id, push)
                        } catch (error: DoorFailure.NetworkRequired) {
                            if (it == 1) throw error
                            graph.client.confirmNetwork(access)
                            return@repeat
                        }
                        // Checked and published under the lock that disable() bumps the generation
                        // in, so a disable() cannot land between the check and the success.
                        synchronized(generation) {
                            if (!current()) return@withTimeout
                            registeredAccess = access
                            retryAfter = 0
                            FirebaseBootstrap.markRegistered(context, true)
                            mutable.value = PushRegistrationStatus(
                                true,
                                "Push registration is ready. Calls can wake the app in the background.",
                            )
                        }
                        // Success ends the attempt here; only a caught first-pass NetworkRequired
                        // leads to the second pass.
                        return@withTimeout
                    }
                }
            } catch (revoked: DoorFailure.Revoked) {
                // A stale attempt ignores revocation. disable runs while the mutex is still held,
                // so its unregister launch waits for this refresh to finish.
                if (current()) {
                    graph.sessions.revoke(ownerEpoch)
                    disable()
                }
            } catch (error: CancellationException) {
                // Other cancellations propagate; only the 25-second timeout counts as a failure.
                if (error !is TimeoutCancellationException) throw error
                if (current()) Notomo.report("push_failed", "Push", error)
                // The delay is set even for a stale attempt; only the report and the status depend
                // on current().
                retryAfter = System.currentTimeMillis() + 60_000
                if (current()) mutable.value = PushRegistrationStatus(
                    false,
                    PushSetupFailure.classify(phase, error).detail,
                )
            } catch (error: Exception) {
                if (current()) Notomo.report("push_failed", "Push", error)
                retryAfter = System.currentTimeMillis() + 60_000
                if (current()) mutable.value = PushRegistrationStatus(
                    false,
                    PushSetupFailure.classify(phase, error).detail,
                )
            }
        }
    }

    /**
     * Needs no mutex, so it can interrupt a running refresh through the generation bump.
     */
    fun disable() {
        synchronized(generation) { generation.incrementAndGet() }
        PushWorkGeneration.invalidate()
        // runCatching keeps a Firebase failure from skipping the reset rotation and status update.
        runCatching { FirebaseBootstrap.disable(context) }
        // commit writes synchronously, so the new reset is on disk before a later refresh reads
        // it.
        context.getSharedPreferences("push-owner", Context.MODE_PRIVATE).edit()
            .putString("reset", newOpaqueID())
            .commit()
        mutable.value = PushRegistrationStatus(false, "Push delivery is stopped.")
        registeredAccess = null
        val current = record
        val identity = graph.sessions.identity.value
        // The gateway is told to drop the installation only while the same session is still valid.
        if (current != null && identity != null && current.phone == identity.phone &&
            identity.expiresAt > nowSeconds()
        ) {
            // Runs on IO under the mutex, so it waits for any running refresh to finish; errors
            // are swallowed.
            scope.launch {
                mutex.withLock {
                    runCatching { graph.client.unregisterAndroidPush(identity.token, current.id) }
                }
            }
        }
    }

    /**
     * Reads authenticatedAt from the middle dot-separated segment, decoded as base64url JSON.
     * Example: a middle segment decoding to {"authenticatedAt":42} yields 42, while two segments,
     * a missing field, or 0 all become InvalidResponse.
     */
    private fun authenticationTime(token: String): Long {
        try {
            val parts = token.split('.')
            require(parts.size == 3)
            val decoded = Base64.getUrlDecoder().decode(parts[1])
            val value = JSONObject(String(decoded, Charsets.UTF_8))
            val authenticatedAt = value.getLong("authenticatedAt")
            require(authenticatedAt > 0)
            return authenticatedAt
        } catch (error: Exception) {
            throw DoorFailure.InvalidResponse()
        }
    }

    /**
     * Persisted as JSON under push-installation; id is the value sent to the gateway.
     */
    internal data class Record(
        val phone: String,
        val authenticatedAt: Long,
        val id: String,
        val reset: String,
    )
}
