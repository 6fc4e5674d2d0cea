package com.garlavio.door.calls

import com.garlavio.door.core.newOpaqueID

/**
 * Reference to newOpaqueID, private and so usable only in this file.
 */
internal val newOpaqueId = ::newOpaqueID
