/*
 * Queues socket messages into the events channel and closes it when the socket fails. A message
 * that trySend cannot queue closes the channel with Unavailable.
 */
package com.garlavio.door

import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.DoorMessage
import com.garlavio.door.core.EventListener
import kotlinx.coroutines.channels.Channel

class DoorRuntimeSocketListener(
    private val events: Channel<DoorMessage>,
) : EventListener {
    override fun message(message: DoorMessage) {
        if (!events.trySend(message).isSuccess) {
            events.close(DoorFailure.Unavailable())
        }
    }

    override fun failed(failure: Throwable) {
        events.close(failure)
    }
}
