/*
 * Ends the call screen once the policy says so: after a confirmation delay, a still-current call
 * is consumed, and the activity is sent to the background and finished only when the policy picks
 * that exit for the resolved home app.
 */
package com.garlavio.door

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.garlavio.door.calls.CallEndPolicy
import com.garlavio.door.calls.CallExit
import kotlinx.coroutines.delay

fun Activity.leaveCallScreen() {
    // Resolves the package of the default home activity; when none resolves this is null, which
    // counts as not being the launcher.
    val home = packageManager.resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
        PackageManager.MATCH_DEFAULT_ONLY,
    )?.activityInfo?.packageName
    // The policy decides the exit based on whether this app is the default launcher.
    if (CallEndPolicy.exit(home == packageName) == CallExit.BACKGROUND) {
        moveTaskToBack(true)
        finish()
    }
}

suspend fun Activity.completeCallEnd(
    isCurrent: () -> Boolean,
    consume: () -> Unit,
) {
    delay(CallEndPolicy.CONFIRMATION_MILLIS)
    // Checks isCurrent again after the delay, so nothing is consumed and the screen stays when it
    // has turned false meanwhile.
    if (isCurrent()) { consume(); leaveCallScreen() }
}
