/*
 * Runs one restart attempt per execution and hands WorkManager a retry for LOCKED or DENIED,
 * success otherwise.
 */
package com.garlavio.door

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class ListenerRecoveryWorker(context: Context, parameters: WorkerParameters) :
  CoroutineWorker(context, parameters) {
  override suspend fun doWork() =
    ListenerRecovery.workerResult(ListenerRecovery.attempt(applicationContext))
}
