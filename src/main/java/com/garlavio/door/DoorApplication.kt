/*
 * Application entry point that also supplies WorkManager's configuration. While the user is still
 * locked, it skips all setup. Otherwise it installs telemetry, reconciles the listener and
 * restores push, and a push exception is reported rather than crashing startup.
 */
package com.garlavio.door

import android.app.Application
import androidx.work.Configuration
import com.garlavio.door.push.FirebaseBootstrap
import com.garlavio.door.telemetry.Notomo

class DoorApplication : Application(), Configuration.Provider {
    /**
     * Created on first read, so a process that never touches the graph never builds it.
     */
    internal val graph by lazy { DoorGraph(this) }

    // WorkManager starts on first use when no startup provider has started it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        if (!ListenerRecovery.isUserUnlocked(this)) return
        Notomo.install(this)
        ListenerRecovery.reconcile(this)
        try {
            FirebaseBootstrap.restore(this)
        } catch (failure: Exception) {
            Notomo.report("push_failed", "Push", failure)
        }
    }
}
