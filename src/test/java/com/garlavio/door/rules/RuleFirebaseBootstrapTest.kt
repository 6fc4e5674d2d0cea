/*
 * Checks FirebaseBootstrap.restore in simulated fresh processes, where the Firebase app and its
 * token store are reset between steps. Restore builds Firebase only after markRegistered, with
 * listening enabled and a saved public config that parses. Otherwise it returns null and leaves no
 * FirebaseApp behind.
 */
package com.garlavio.door.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garlavio.door.ListeningPreferences
import com.garlavio.door.push.AndroidPushConfig
import com.garlavio.door.push.FirebaseBootstrap
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.PlayServicesTokenStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleFirebaseBootstrapTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val config = AndroidPushConfig("builders-door", "1:123456789012:android:0123456789abcdef", "A" + "b".repeat(38), "123456789012")

    // As a new process finds Firebase: no app initialized, no token store cached.
    @Before @After
    fun newProcess() = PlayServicesTokenStub.reset()

    @Test
    fun restoreRebuildsFirebaseOnlyWhenRegisteredListeningAndTheSavedConfigParses() {
        // Initializing alone saves nothing restore will act on; it still returns null until
        // markRegistered is called.
        FirebaseBootstrap.initialize(app, config)
        newProcess()
        assertNull(FirebaseBootstrap.restore(app))
        FirebaseBootstrap.markRegistered(app, true)
        newProcess()
        // With listening turned off, restore returns null and creates no FirebaseApp.
        ListeningPreferences.setEnabled(app, false)
        assertNull(FirebaseBootstrap.restore(app))
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        ListeningPreferences.setEnabled(app, true)
        // Once listening is enabled, the restored messaging instance has auto-init on and the
        // sender id comes from the saved config.
        assertTrue(FirebaseBootstrap.restore(app)!!.isAutoInitEnabled)
        assertEquals(config.senderId, FirebaseApp.getInstance().options.gcmSenderId)
        newProcess()
        // The config is stored as JSON under "public-config"; commit writes synchronously, so
        // restore reads the value just put.
        val saved = app.getSharedPreferences("android-push-bootstrap", Context.MODE_PRIVATE)
        // A truncated object, a wrong shape and a valid config with one extra key are all refused.
        for (bad in listOf("{", """{"enabled":false}""", config.toJson().put("extra", 1).toString())) {
            saved.edit().putString("public-config", bad).commit()
            assertNull(bad, FirebaseBootstrap.restore(app))
        }
        assertTrue(FirebaseApp.getApps(app).isEmpty())
    }
}
