/*
 * Exit target after a call; CallEndPolicy.exit picks HOME on a home tablet.
 */
package com.garlavio.door.calls

enum class CallExit { HOME, BACKGROUND }
