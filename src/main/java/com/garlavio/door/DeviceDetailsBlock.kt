package com.garlavio.door

import com.garlavio.door.core.DeviceDetails

/**
 * Calls the client directly, without going through the protected wrapper.
 */
internal suspend fun DoorRuntime.details(it: String): DeviceDetails? = client.deviceDetails(it)
