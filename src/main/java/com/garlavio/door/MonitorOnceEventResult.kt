/*
 * Unwraps a received channel value and throws if the channel failed or closed.
 */
package com.garlavio.door

import kotlinx.coroutines.channels.ChannelResult

internal suspend fun event(received: ChannelResult<Any?>): Any? = received.getOrThrow()
