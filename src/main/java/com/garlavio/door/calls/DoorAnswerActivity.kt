/*
 * Waits in its lifecycle scope until the runtime has restored the saved sign-in. It then acts only
 * on an answer intent whose call ID is valid and whose owner matches the current identity's
 * notification owner. A match passes the call, owner epoch and deadline to the runtime and opens
 * MainActivity on that call. Every path ends by finishing the activity.
 */
package com.garlavio.door.calls

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.garlavio.door.DoorGraph
import com.garlavio.door.MainActivity
import com.garlavio.door.core.validCallID
import com.garlavio.door.push.DoorNotifications
import kotlinx.coroutines.launch

/**
 * The ringing notification's Answer: once the saved sign-in is restored, an answer for the member
 * it was posted for goes to the runtime, and the call is shown.
 */
class DoorAnswerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val runtime = DoorGraph.get(this).runtime
        lifecycleScope.launch {
            runtime.restored.await()
            val callID = intent.getStringExtra(DoorNotifications.EXTRA_CALL_ID)
            // Null while no one is signed in, which turns the answer down.
            val owner = runtime.sessions.identity.value?.notificationOwner()
            if (intent.action == DoorNotifications.ACTION_ANSWER && callID != null && validCallID(callID) &&
                owner != null && owner == intent.getStringExtra("notificationOwner")
            ) {
                runtime.answerNotification(
                    callID,
                    intent.getLongExtra(DoorNotifications.EXTRA_OWNER_EPOCH, -1L),
                    intent.getLongExtra("notificationDeadline", 0L),
                )
                startActivity(
                    Intent(this@DoorAnswerActivity, MainActivity::class.java)
                        .setAction(DoorNotifications.ACTION_SHOW_CALL)
                        .putExtra(DoorNotifications.EXTRA_CALL_ID, callID),
                )
            }
            finish()
        }
    }
}
