package com.garlavio.door.calls

import com.garlavio.door.core.newOpaqueID

/**
 * Reference to newOpaqueID, internal to this module: CallCoordinator's default command ID.
 */
internal val newOpaqueId = ::newOpaqueID
