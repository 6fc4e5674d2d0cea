/*
 * Handles one push-triggered door check: it restores the session, opens an event socket, waits for
 * sync, picks a call, captures a camera snapshot and shows it as a notification until a deadline.
 * doWork builds a PushHint from the input data and then runs everything inside one overall
 * timeout. Inside it, a supervisor coroutine polls currentWork every 100 ms. The socket listener
 * feeds PushCallGate and can report failures. Both go through fail, which completes the terminal
 * deferred so that a second coroutine rethrows the failure into the scope. The finally block shuts
 * the socket and removes any notification shown for the selected call.
 */
package com.garlavio.door.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.garlavio.door.DoorGraph
import com.garlavio.door.ListeningPreferences
import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.EventListener
import com.garlavio.door.core.EventSocket
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DoorWakeWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * Creates a silent, low-importance channel and returns notification id 43, marked ongoing and
     * alert-once.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val channel = "door-push-work-v1"
        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    channel,
                    "Background connection checks",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setSound(null, null) },
            )
        return ForegroundInfo(
            43,
            Notification.Builder(applicationContext, channel)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("Builders Door")
                .setContentText("Checking the door connection")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build(),
        )
    }

    override suspend fun doWork(): Result {
        // Returns failure rather than retry, so a disabled listening setting ends the work for
        // good.
        if (!ListeningPreferences.enabled(applicationContext)) return Result.failure()
        val type = inputData.getString("type") ?: return Result.failure()
        // The input key callID is copied under callId for the parser. A missing expiresAt is
        // passed as "0"; if the parser accepts it, the deadline becomes 0 and the overall timeout
        // is coerced to 1 ms.
        val hint = PushHint.parse(
            mutableMapOf(
                "type" to type,
                "expiresAt" to inputData.getLong("expiresAt", 0L).toString(),
            ).apply {
                inputData.getString("callID")?.let { put("callId", it) }
            },
        )?.takeIf { it.type != "call_ended" } ?: return Result.failure()
        val notifications = DoorNotifications(applicationContext)
        val graph = DoorGraph.get(applicationContext)
        // The epoch and generation captured here are what currentWork later compares against to
        // detect that this work is stale.
        val owner = graph.sessions.authorizationEpoch
        val generation = PushWorkGeneration.current
        // Caps the work at one minute; for example, expiresAt = now + 90 s gives a deadline of now
        // + 60 s.
        val deadline = min(hint.expiresAt, System.currentTimeMillis() + 60_000L)
        val selected = AtomicReference<String?>()
        val gate = PushCallGate()
        // Set in finally so listener callbacks that arrive during or after socket close are
        // ignored.
        val closed = AtomicBoolean(false)
        val synced = CompletableDeferred<Unit>()
        // Only the first completion takes effect, so later failures reported through fail do not
        // replace the one already rethrown.
        val terminal = CompletableDeferred<Throwable>()
        var event: EventSocket? = null
        return try {
            // Expiry of this timeout is caught below as success, as is a normal finish.
            withTimeout((deadline - System.currentTimeMillis()).coerceAtLeast(1L)) {
                // A null restore leaves the timeout block and ends in success.
                graph.sessions.restore() ?: return@withTimeout
                if (!currentWork(graph, owner, generation)) return@withTimeout
                coroutineScope {
                    // Stops the work as soon as the session, listening setting or push generation changes.
                    val supervisor = launch {
                        while (isActive) {
                            if (!currentWork(graph, owner, generation)) {
                                fail(
                                    gate,
                                    selected,
                                    terminal,
                                    notifications,
                                    owner,
                                    DoorFailure.Replaced(),
                                )
                                break
                            }
                            delay(100)
                        }
                    }
                    // Rethrows the first failure reported through the terminal deferred.
                    val terminated = launch { throw terminal.await() }
                    // Cancelling both helper coroutines in finally is required; otherwise
                    // coroutineScope would wait forever on the polling loop and on terminal.await.
                    try {
                        val token = authorize(graph)
                        if (!currentWork(graph, owner, generation)) return@coroutineScope
                        event = graph.client.openEvents(
                            token,
                            object : EventListener {
                                // Runs on the socket's thread; every message updates the gate
                                // before the selected call's liveness is checked.
                                override fun message(message: DoorMessage) {
                                    if (closed.get()) return
                                    gate.observe(message)
                                    if (message.type == "sync_complete") synced.complete(Unit)
                                    // Only after a call has been selected does an inactive call
                                    // turn into a Rejected failure.
                                    selected.get()?.let { id ->
                                        if (!gate.isActive(id)) {
                                            fail(
                                                gate,
                                                selected,
                                                terminal,
                                                notifications,
                                                owner,
                                                DoorFailure.Rejected("The call ended."),
                                            )
                                        }
                                    }
                                }

                                override fun failed(failure: Throwable) {
                                    if (!closed.get()) fail(gate, selected, terminal, notifications, owner, failure)
                                }
                            },
                        )
                        // Waits for sync_complete at most 10 s or the remaining time. Its
                        // TimeoutCancellationException propagates out and is caught below as
                        // success.
                        withTimeout(minOf(10_000L, deadline - System.currentTimeMillis()).coerceAtLeast(1L)) {
                            synced.await()
                        }
                        // Prefers the hinted call id; a null choice ends the work quietly as
                        // success.
                        val id = gate.choose(hint.callID) ?: return@coroutineScope
                        selected.set(id)
                        if (!currentWork(graph, owner, generation) || !gate.isActive(id)) return@coroutineScope
                        val startedAt = SystemClock.elapsedRealtime()
                        // Cancellation passes through unreported. Other errors are reported as
                        // camera_failed and then rethrown, so the generic catch also reports
                        // push_failed unless they are Replaced or Rejected.
                        val bytes = try {
                            graph.client.captureCallSnapshot(token, id)
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            Notomo.report("camera_failed", "Push", failure)
                            throw failure
                        }
                        // Reject malformed or oversized snapshots before decoding the full image.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        // outWidth and outHeight stay at -1 when the bounds decode fails, which
                        // the ranges reject. 4000×4000 = 16,000,000 passes, while 4096×4096 =
                        // 16,777,216 is refused.
                        if (
                            bounds.outWidth !in 1..4096 ||
                            bounds.outHeight !in 1..4096 ||
                            bounds.outWidth.toLong() * bounds.outHeight > 16_000_000L
                        ) {
                            Notomo.report("camera_failed", "Push")
                            return@coroutineScope
                        }
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bitmap == null) {
                            Notomo.report("camera_failed", "Push")
                            return@coroutineScope
                        }
                        val elapsed = SystemClock.elapsedRealtime() - startedAt
                        // The elapsed time covers capture plus both decodes.
                        if (elapsed > 500L) Notomo.report("camera_slow", "Push", null, elapsed)
                        try {
                            // An exception from this account call skips the notification and
                            // reaches the catch blocks; the bitmap is still recycled.
                            graph.client.account(token)
                            if (currentWork(graph, owner, generation) && System.currentTimeMillis() < deadline) {
                                gate.whileActive(id) {
                                    if (currentWork(graph, owner, generation)) {
                                        notifications.show(id, bitmap, deadline, owner)
                                    }
                                }
                                // Re-checks after showing, so a call that ended or work that went
                                // stale in the meantime leaves no notification behind.
                                if (!currentWork(graph, owner, generation) || !gate.isActive(id)) {
                                    notifications.clear(id, owner)
                                }
                            }
                        } finally {
                            bitmap.recycle()
                        }
                        // Keeps the socket open until the deadline so the listener and supervisor
                        // can still clear the notification; either this delay or the outer timeout
                        // ends the block as success.
                        delay((deadline - System.currentTimeMillis()).coerceAtLeast(1L))
                    } finally {
                        supervisor.cancel()
                        terminated.cancel()
                    }
                }
            }
            Result.success()
        } catch (timeout: TimeoutCancellationException) {
            Result.success()
        } catch (failure: CancellationException) {
            throw failure
        } catch (revoked: DoorFailure.Revoked) {
            // Clears all of the owner's notifications only when revoke reports success for that
            // epoch.
            if (graph.sessions.revoke(owner)) notifications.clearOwner(owner)
            Result.failure()
        } catch (failure: Exception) {
            // Replaced and Rejected are expected endings, so only other failures are reported.
            if (failure !is DoorFailure.Replaced && failure !is DoorFailure.Rejected) {
                Notomo.report("push_failed", "Push", failure)
            }
            Result.failure()
        } finally {
            // Set before close so callbacks triggered by closing are dropped.
            closed.set(true)
            event?.close()
            selected.get()?.let { notifications.clear(it, owner) }
        }
    }

    /**
     * True only while listening is enabled, the authorization epoch and push generation are
     * unchanged, and an identity is present.
     */
    private fun currentWork(graph: DoorGraph, owner: Long, generation: Long) =
        ListeningPreferences.enabled(applicationContext) &&
            graph.sessions.authorizationEpoch == owner &&
            PushWorkGeneration.current == generation &&
            graph.sessions.identity.value != null

    private fun fail(
        gate: PushCallGate,
        selected: AtomicReference<String?>,
        terminal: CompletableDeferred<Throwable>,
        notifications: DoorNotifications,
        owner: Long,
        failure: Throwable,
    ) {
        // Marks the gate failed before clearing the selected call's notification, then completes
        // terminal to stop the worker.
        gate.fail()
        selected.get()?.let { notifications.clear(it, owner) }
        terminal.complete(failure)
    }

    /**
     * Tries account with the current token up to three times. TokenExpired fetches a refreshed
     * token, and NetworkRequired calls confirmNetwork and retries with the same token. For
     * example, one expiry followed by success returns on the second attempt. Any other exception
     * propagates at once, and three failed attempts end in NetworkRequired.
     */
    private suspend fun authorize(graph: DoorGraph): String {
        var token = graph.sessions.accessToken()
        repeat(3) {
            try {
                graph.client.account(token)
                return token
            } catch (expired: DoorFailure.TokenExpired) {
                token = graph.sessions.accessToken(true)
            } catch (required: DoorFailure.NetworkRequired) {
                graph.client.confirmNetwork(token)
            }
        }
        throw DoorFailure.NetworkRequired()
    }
}
