/*
 * Runs listener recovery when the device boots, this package is replaced or the user unlocks. The
 * recovery function can be swapped through the internal constructor, and its result is discarded.
 */
package com.garlavio.door

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DoorBootReceiver internal constructor(
    private val recover: (Context) -> ListenerRecovery.RestartResult = { context ->
        ListenerRecovery.recover(context)
    }
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!supported(intent.action)) return
        recover(context)
    }

    companion object {
        /**
         * A null or any other action returns false, so the broadcast is ignored.
         */
        internal fun supported(action: String?): Boolean = action in setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_USER_UNLOCKED
        )
    }
}
