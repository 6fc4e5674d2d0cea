package com.garlavio.door

import com.garlavio.door.core.DeviceDetails

/**
 * Both helpers forward to client; any failure propagates to the caller.
 */
internal suspend fun DoorRuntime.fetchDeviceDetails(deviceId: String): DeviceDetails? =
    client.deviceDetails(deviceId)

internal suspend fun DoorRuntime.renameDeviceDetails(
    deviceId: String,
    name: String,
): DeviceDetails = client.renameDevice(deviceId, name)
