/*
 * Passes a Decline tap's call ID and owner epoch to the runtime; an intent without a call ID is
 * ignored, and a missing epoch is passed as -1.
 */
package com.garlavio.door.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garlavio.door.DoorGraph
import com.garlavio.door.push.DoorNotifications

/**
 * The ringing notification's Decline.
 */
class DoorCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callID = intent.getStringExtra(DoorNotifications.EXTRA_CALL_ID) ?: return
        DoorGraph.get(context).runtime.declineNotification(
            callID,
            intent.getLongExtra(DoorNotifications.EXTRA_OWNER_EPOCH, -1L),
        )
    }
}
