/*
 * Defines three send outcomes: SENT, DISCARD and RETRY.
 */
package com.garlavio.door.telemetry

enum class NotomoSendResult {
    SENT,
    DISCARD,
    RETRY,
}
