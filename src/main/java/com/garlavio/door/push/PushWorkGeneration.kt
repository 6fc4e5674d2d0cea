/*
 * Keeps a process-wide thread-safe counter that invalidate increments and current reads.
 */
package com.garlavio.door.push

import java.util.concurrent.atomic.AtomicLong

object PushWorkGeneration {
    private val generation = AtomicLong()

    val current: Long
        get() = generation.get()

    fun invalidate() {
        generation.incrementAndGet()
    }
}
