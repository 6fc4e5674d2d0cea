/*
 * Looks up device details from the client by token, and the result may be null.
 */
package com.garlavio.door

import com.garlavio.door.core.DeviceDetails

internal suspend fun DoorRuntime.details(token: String): DeviceDetails? = client.deviceDetails(token)
