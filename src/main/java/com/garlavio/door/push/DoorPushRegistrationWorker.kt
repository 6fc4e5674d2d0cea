/*
 * Runs as a WorkManager job that re-registers for push when listening is enabled. It restores the
 * session, refreshes push with the current authorization epoch and succeeds only if the push state
 * then reports that it is registered.
 */
package com.garlavio.door.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garlavio.door.DoorGraph
import com.garlavio.door.ListeningPreferences
import com.garlavio.door.telemetry.Notomo
import java.util.concurrent.CancellationException

class DoorPushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // When listening is disabled, the job fails without attempting registration.
        if (!ListeningPreferences.enabled(applicationContext)) return Result.failure()
        return try {
            val graph = DoorGraph.get(applicationContext)
            // If there is no session to restore, there is nothing to register, so the job fails.
            graph.sessions.restore() ?: return Result.failure()
            graph.push.refresh(graph.sessions.authorizationEpoch, true)
            if (graph.push.state.value.registered) Result.success() else Result.failure()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a stopped job is not reported as a push failure.
            throw error
        } catch (error: Exception) {
            Notomo.report("push_failed", "Push", error)
            Result.failure()
        }
    }
}
