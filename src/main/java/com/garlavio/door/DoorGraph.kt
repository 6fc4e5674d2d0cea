/*
 * Builds the process's services once from the application context and wires them together: the
 * encrypted files back both the session and command stores, and the session manager shares the
 * gateway client. Push registration receives the whole graph, and the runtime is built only on
 * first use.
 */
package com.garlavio.door

import android.content.Context
import com.garlavio.door.calls.DoorCommandStore
import com.garlavio.door.core.GatewayClient
import com.garlavio.door.core.GatewayDeviceMetadata
import com.garlavio.door.core.SessionManager
import com.garlavio.door.push.DoorPushRegistration

/**
 * The app's single set of services, one per process: DoorApplication keeps it.
 */
class DoorGraph internal constructor(context: Context) {
    private val application = context.applicationContext
    internal val files = EncryptedFiles(application)
    val device = DevicePreferences(application)
    val client = GatewayClient()
    val sessions = SessionManager(EncryptedSessionStore(files), client)
    internal val commands: DoorCommandStore = EncryptedCommandStore(files)
    val push = DoorPushRegistration(application, this)
    val runtime by lazy { DoorRuntime(application) }

    init {
        // Until this runs, GatewayDeviceMetadata.current() returns null.
        GatewayDeviceMetadata.source = device::metadata
    }

    companion object {
        /**
         * The application class must be DoorApplication, or this cast fails.
         */
        fun get(context: Context): DoorGraph = (context.applicationContext as DoorApplication).graph
    }
}
