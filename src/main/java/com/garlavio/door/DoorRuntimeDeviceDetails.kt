/*
 * Adds DoorRuntime extensions that pass the token to the client to fetch the device details, which
 * may be null, or to rename the device.
 */
package com.garlavio.door

import com.garlavio.door.core.DeviceDetails

internal suspend fun DoorRuntime.fetchDeviceDetails(token: String): DeviceDetails? =
    client.deviceDetails(token)

internal suspend fun DoorRuntime.renameDeviceDetails(
    token: String,
    name: String,
): DeviceDetails = client.renameDevice(token, name)
