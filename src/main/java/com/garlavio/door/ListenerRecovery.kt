/*
 * Keeps background recovery of the listening service in step with the user's setting and turns
 * start attempts into WorkManager outcomes. reconcile installs or cancels a periodic watchdog, and
 * recover adds an immediate attempt. A denied start schedules a one-shot retry. Both kinds of work
 * run ListenerRecoveryWorker, which retries while the user is locked or the start is denied.
 */
package com.garlavio.door

import android.content.Context
import android.os.UserManager
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object ListenerRecovery {
  private const val WATCHDOG = "door-listener-watchdog"
  private const val RETRY = "door-listener-restart"

  fun reconcile(context: Context) {
    if (!isUserUnlocked(context)) return
    val work = WorkManager.getInstance(context)
    if (!ListeningPreferences.enabled(context)) {
      work.cancelUniqueWork(WATCHDOG)
      work.cancelUniqueWork(RETRY)
      return
    }
    // KEEP leaves an existing watchdog's schedule untouched, so repeated reconcile calls do not
    // push its next run back.
    work.enqueueUniquePeriodicWork(
      WATCHDOG,
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequestBuilder<ListenerRecoveryWorker>(15, TimeUnit.MINUTES)
        .setInitialDelay(15, TimeUnit.MINUTES)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build(),
    )
  }

  fun recover(context: Context): RestartResult {
    reconcile(context)
    val result = attempt(context)
    // Only DENIED queues the 30-second one-shot retry, and KEEP ignores the request if a retry is
    // already pending.
    if (result == RestartResult.DENIED) retry(context)
    return result
  }

  fun retry(context: Context) {
    if (!isUserUnlocked(context) || !ListeningPreferences.enabled(context)) return
    WorkManager.getInstance(context).enqueueUniqueWork(
      RETRY,
      ExistingWorkPolicy.KEEP,
      OneTimeWorkRequestBuilder<ListenerRecoveryWorker>()
        .setInitialDelay(30, TimeUnit.SECONDS)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build(),
    )
  }

  internal fun workerResult(result: RestartResult) = when (result) {
    RestartResult.LOCKED, RestartResult.DENIED -> ListenableWorker.Result.retry()
    RestartResult.DISABLED, RestartResult.REQUESTED -> ListenableWorker.Result.success()
  }

  fun attempt(context: Context): RestartResult =
    attempt(
      false,
      isUserUnlocked(context),
      { ListeningPreferences.enabled(context) },
      { DoorListeningService.start(context) },
    )

  internal fun attempt(
    preview: Boolean,
    unlocked: Boolean,
    enabled: () -> Boolean,
    start: () -> Boolean,
  ): RestartResult = when {
    preview -> RestartResult.DISABLED
    !unlocked -> RestartResult.LOCKED
    !enabled() -> RestartResult.DISABLED
    start() -> RestartResult.REQUESTED
    else -> RestartResult.DENIED
  }

  fun isUserUnlocked(context: Context) =
    context.getSystemService(UserManager::class.java).isUserUnlocked

  enum class RestartResult { DISABLED, LOCKED, REQUESTED, DENIED }
}
