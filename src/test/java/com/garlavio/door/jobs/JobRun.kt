package com.garlavio.door.jobs

import android.Manifest
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garlavio.door.DoorApplication
import com.garlavio.door.DoorGraph
import com.garlavio.door.DoorListeningService
import com.garlavio.door.MainActivity
import com.garlavio.door.stubs.GatewayStub
import com.garlavio.door.stubs.StandIns
import java.time.Duration
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A job run as the tablet's user would: the stand-ins up, WorkManager's test driver, notifications
 * allowed, MainActivity launched by the launcher. Robolectric only records service starts, so
 * runServices() plays Android's part.
 */
abstract class JobRun {
    val compose = createAndroidComposeRule<MainActivity>()
    val app: DoorApplication get() = ApplicationProvider.getApplicationContext()
    val graph get() = DoorGraph.get(app)
    val gateway: GatewayStub get() = GatewayStub.start()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(
                    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
                )
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
                // androidx keeps the first Application in a static AndroidViewModelFactory, so a later
                // test of this JVM would see an earlier test's runtime: forget it around each run.
                val factory = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }
                factory.set(null, null)
                try { base.evaluate() } finally { factory.set(null, null) }
            }
        }
    }).around(compose)

    // Runs the main thread and lets its clock move while the stand-ins answer on theirs.
    fun until(seconds: Long = 15, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out at ${graph.runtime.state.value} ${gateway.log}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runServices()
            compose.waitForIdle()
        }
    }

    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = until { shows(text) }

    fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    fun runServices() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(DoorListeningService::class.java, started).create().startCommand(0, 1)
        }
    }

    fun signInMember(phone: String = GatewayStub.MEMBER) {
        tap("Sign in with a passkey")
        until { gateway.latestBrowserRequest() != null }
        gateway.approveLatest(phone)
        until { graph.runtime.state.value.signedIn }
    }
}
