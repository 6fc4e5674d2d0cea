package com.garlavio.door

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun handleSignInFailure(failure: Exception, onFailure: (Exception) -> Unit) {
    // A timeout is a failure to report, not the caller's own cancellation signal.
    if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
    // If this coroutine was cancelled meanwhile, ensureActive throws, so onFailure is skipped for
    // an abandoned sign-in.
    currentCoroutineContext().ensureActive()
    onFailure(failure)
}
