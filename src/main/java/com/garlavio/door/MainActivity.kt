/*
 * Hosts the Compose screens on the view model's state flows and carries out the side effects the
 * model asks for: opening a browser URL and acknowledging it, finishing a call end, and launching
 * the scanner, the permission prompt and system settings screens. Every launch intent, whether
 * from onCreate or onNewIntent, is checked for a call to silence. onStart and onStop tell the
 * model whether the activity is visible.
 */
package com.garlavio.door

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.NotificationManagerCompat
import com.garlavio.door.push.DoorNotifications
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * The start: Home, Settings and the call screens, with the browser, the QR scanner, permissions
 * and Android's settings screens wired to them.
 */
class MainActivity : ComponentActivity() {
    private val model: DoorViewModel by viewModels()
    /**
     * A scan that returns no contents, as when it is cancelled, enrolls nothing.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(model::enrollDevice)
    }
    private val notificationsAllowed = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        model.notificationPermission(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so a launch from the ringing notification silences the call
        // even when it starts the activity.
        showCall(intent)
        setContent {
            val state by model.state.collectAsState()
            val listening by model.listeningSettings.collectAsState()
            val push by model.pushStatus.collectAsState()
            val browser by model.browserNavigation.collectAsState()
            // Keyed on the URL, the effect runs again only when the model sets a different one;
            // browserOpened then tells the model the URL was used, so a recomposition does not
            // reopen the page.
            LaunchedEffect(browser) {
                browser?.let {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    model.browserOpened()
                }
            }
            LaunchedEffect(state.callEnd) {
                val ending = state.callEnd ?: return@LaunchedEffect
                // Both lambdas capture this ending; if state.callEnd changes, Compose cancels this
                // effect and starts it again with the new value.
                completeCallEnd({ model.state.value.callEnd == ending }) { model.consumeCallEnd(ending) }
            }
            MaterialTheme(colorScheme = doorColorScheme()) {
                DoorScreen(
                    state = state,
                    preview = model::preview,
                    signIn = model::signIn,
                    cancel = model::cancelLogin,
                    signOut = model::signOut,
                    open = model::openDoor,
                    refresh = model::refreshCamera,
                    sendCode = model::sendCode,
                    verify = model::verifyCode,
                    enableAlerts = ::enableAlerts,
                    setupPasskey = model::setupPasskey,
                    scanEnrollment = {
                        scan.launch(
                            ScanOptions().setCaptureActivity(EnrollmentScanActivity::class.java)
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false),
                        )
                    },
                    listening = listening,
                    startListening = model::startListening,
                    stopListening = model::stopListening,
                    allowBackground = { settings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()) },
                    allowFullScreen = { settings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri()) },
                    declineCall = model::declineCall,
                    pushStatus = push,
                    updates = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))) },
                    retryPush = model::retryPushSetup,
                    callSoundSettings = {
                        DoorNotifications(this).createChannel()
                        startActivity(
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, DoorNotifications.CHANNEL),
                        )
                    },
                    refreshDevice = model::refreshDeviceDetails,
                    renameDevice = model::renameDevice,
                    networkSettings = { settings(Settings.ACTION_WIFI_SETTINGS) },
                    tabletHomeSettings = { settings(Settings.ACTION_HOME_SETTINGS) },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showCall(intent)
    }

    // The ringing notification's tap opens this activity on its call, whose ring then stops.
    private fun showCall(intent: Intent) {
        // Only the show-call action with a call ID counts, so a launcher start returns here; a
        // missing owner epoch is passed as -1.
        if (intent.action != DoorNotifications.ACTION_SHOW_CALL) return
        val callID = intent.getStringExtra(DoorNotifications.EXTRA_CALL_ID) ?: return
        model.silenceCall(callID, intent.getLongExtra(DoorNotifications.EXTRA_OWNER_EPOCH, -1L))
    }

    override fun onStart() {
        super.onStart()
        // The model counts the app as in the foreground from onStart to onStop, while the activity
        // is visible, not only while it has focus.
        model.foreground(true)
    }

    override fun onStop() {
        model.foreground(false)
        super.onStop()
    }

    // Below Android 13 notifications need no runtime permission, so their current state is the answer.
    private fun enableAlerts() {
        if (Build.VERSION.SDK_INT >= 33) {
            notificationsAllowed.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.notificationPermission(NotificationManagerCompat.from(this).areNotificationsEnabled())
        }
    }

    /**
     * This package: URI names this app to the battery-optimization and full-screen-intent settings
     * screens.
     */
    private fun packageUri(): Uri = Uri.parse("package:$packageName")

    private fun settings(action: String, data: Uri? = null) {
        // With the default null data the intent carries no URI, as the Wi-Fi and home settings
        // screens expect.
        startActivity(Intent(action).setData(data))
    }
}
