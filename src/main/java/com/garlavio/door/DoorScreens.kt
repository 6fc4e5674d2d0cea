/*
 * Compose screens for the door app. DoorScreen takes one ScreenState plus callbacks and bundles
 * the callbacks into DoorActions. It then shows exactly one of four views: a call-ended notice,
 * the door decision screen, SettingsScreen, or HomeScreen. Whether settings is open lives only in
 * a saved flag inside DoorScreen, and that flag is cleared whenever a call ends or a decision
 * appears. The sub-screens read state only from their parameters and report user intent only
 * through the DoorActions lambdas, so they hold no state of their own apart from expansion toggles
 * and form text.
 */
package com.garlavio.door

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garlavio.door.push.PushRegistrationStatus

/**
 * Only these roles are overridden; every other Material 3 role keeps its lightColorScheme default.
 */
fun doorColorScheme(): ColorScheme = lightColorScheme(
    primary = Color(0xFF007AFF),
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    surfaceContainer = Color(0xFFF2F2F7),
)

@Composable
fun DoorScreen(
    state: ScreenState,
    preview: (String) -> Unit,
    signIn: () -> Unit,
    cancel: () -> Unit,
    signOut: () -> Unit,
    open: () -> Unit,
    refresh: () -> Unit,
    sendCode: (String) -> Unit,
    verify: (String) -> Unit,
    enableAlerts: () -> Unit,
    setupPasskey: () -> Unit,
    scanEnrollment: () -> Unit,
    listening: ListeningSettings,
    startListening: () -> Unit,
    stopListening: () -> Unit,
    allowBackground: () -> Unit,
    allowFullScreen: () -> Unit,
    declineCall: () -> Unit,
    pushStatus: PushRegistrationStatus,
    updates: () -> Unit,
    retryPush: () -> Unit,
    callSoundSettings: () -> Unit,
    refreshDevice: () -> Unit,
    renameDevice: (String) -> Unit,
    networkSettings: () -> Unit = {},
    tabletHomeSettings: () -> Unit = {},
) {
    // rememberSaveable keeps the open settings page across configuration changes such as rotation,
    // instead of falling back to the home screen.
    var settings by rememberSaveable { mutableStateOf(false) }
    // The arguments are positional, so their order must match the DoorActions constructor.
    // Swapping two lambdas of the same type would still compile and wire a button to the wrong
    // action. A new instance is built on every recomposition.
    val actions = DoorActions(signIn, cancel, signOut, refresh, scanEnrollment, setupPasskey, enableAlerts, startListening, stopListening, allowBackground, allowFullScreen, updates, retryPush, callSoundSettings, renameDevice, sendCode, verify, preview, networkSettings, tabletHomeSettings)

    // A finished call takes priority over everything else, including a pending decision. The
    // effect is keyed on the result, so settings is closed once for each new result. When the
    // notice goes away, the user therefore lands on home rather than back in settings.
    state.callEnd?.let { result ->
        LaunchedEffect(result) { settings = false }
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Text(state.callEnd.ending.confirmation, style = MaterialTheme.typography.headlineMedium)
        }
        // The early return from the composable means nothing below is composed while the
        // call-ended notice is showing.
        return
    }

    // Both conditions are required. For example, a call ID with decisionVisible false falls
    // through to home or settings. LaunchedEffect closes settings once per call ID, so the user
    // returns to home after the decision screen.
    state.callID?.takeIf { state.decisionVisible }?.let { callID ->
        LaunchedEffect(callID) { settings = false }
        DoorDecisionScreen(state, open, declineCall)
        return
    }

    if (settings) {
        SettingsScreen(state, listening, pushStatus, actions) { settings = false }
    } else {
        // Device details are refreshed only for a signed-in user, and only at the moment settings
        // opens, so the "This tablet" group starts from fresh data.
        HomeScreen(state, actions, listening) {
            if (state.signedIn) refreshDevice()
            settings = true
        }
    }
}

/**
 * With the defaults, only state is required, and every button calls whatever the default
 * DoorActions holds.
 */
@Composable
fun HomeScreen(
    state: ScreenState,
    actions: DoorActions = DoorActions(),
    listening: ListeningSettings = ListeningSettings(),
    settings: () -> Unit = {},
) {
    // verticalScroll comes before padding, so the 24dp padding scrolls with the content.
    // safeDrawingPadding is applied first so the content stays clear of system bars.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Builders Door", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)

        if (!state.signedIn) {
            Text(state.status, style = MaterialTheme.typography.bodyLarge)
            Text("Receive clubhouse door calls and check the lobby camera.", color = Color.Gray)
            // While connecting, the button is disabled and its label changes. The progress bar and
            // cancel button appear only in that state.
            Button(onClick = actions.signIn, enabled = !state.connecting, shape = RoundedCornerShape(8.dp)) { Text(if (state.connecting) "Signing in…" else "Sign in with a passkey") }
            if (state.connecting) { LinearProgressIndicator(Modifier.fillMaxWidth()); TextButton(onClick = actions.cancel) { Text("Cancel sign in") } }
        } else {
            // First unmet requirement: headline paired with the button label and its action.
            val attention = when {
                // The order of the cases is the priority order, and only the first match is shown.
                // Example: with notifications off and no battery exemption, only "Notifications
                // are off" appears. After notifications are granted, the next recomposition shows
                // the battery prompt. A listener that is enabled but not running reaches the last
                // listening case only once the battery exemption is granted.
                state.recoveryNeeded -> "Restore your sign-in" to ("Sign in with a passkey" to actions.signIn)
                !listening.notificationsAllowed -> "Notifications are off" to ("Enable notifications" to actions.alerts)
                !listening.enabled -> "Door calls are stopped" to ("Start listening" to actions.startListening)
                !listening.batteryExempt -> "Background calls need permission" to ("Allow background calls" to actions.background)
                !listening.running -> "Door calls are stopped" to ("Start listening" to actions.startListening)
                // This is matched on the exact status text, so any change to that wording
                // elsewhere stops the Wi-Fi prompt from appearing.
                state.status == "Connect to the clubhouse network" -> state.status to ("Wi-Fi settings" to actions.network)
                else -> null
            }

            // With no attention item, known status strings are mapped to friendlier text and any
            // other status is shown as is. Example: "Service unavailable" is shown as "Connection
            // unavailable. Reconnecting…".
            Text(
                attention?.first ?: when (state.status) {
                    "You're connected", "Front door call" -> "Ready for door calls"
                    "Connection paused", "Service unavailable" -> "Connection unavailable. Reconnecting…"
                    else -> state.status
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // The pair is destructured into label and action. No button is drawn when attention is
            // null.
            attention?.second?.let { (label, action) -> Button(onClick = action) { Text(label) } }
        }
        // The Settings button appears whether or not the user is signed in.
        TextButton(onClick = settings) { Text("Settings") }
    }
}

/**
 * The action button sits right-aligned on its own row above the bold title.
 */
@Composable
fun PageTitle(title: String, action: String, onAction: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onAction) { Text(action) }
        }
        Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LobbyCamera(state: ScreenState, load: () -> Unit) {
    // Visitor mode depends only on a call ID being present, not on decisionVisible. While it is
    // active, the call image replaces the lobby image.
    val visitor = state.callID != null
    val bytes = if (visitor) state.image else state.lobbyImage
    // Kotlin arrays compare by identity, so a new array with the same bytes is decoded again.
    // decodeByteArray returns null for undecodable data, and the box then falls through to the
    // error or placeholder branch.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping calls load in both lobby and visitor mode, and tapping is disabled while
        // loading. aspectRatio sets the height from the width, and heightIn only raises it to at
        // least 170dp.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .heightIn(min = 170.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEDEDEF))
                .clickable(enabled = !state.lobbyLoading, onClickLabel = "Load lobby camera", onClick = load),
            contentAlignment = Alignment.Center,
        ) {
            // Precedence is loading, then image, then error, then placeholder. An existing image
            // therefore hides a later lobbyError until the bytes are cleared.
            when {
                state.lobbyLoading -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(Modifier.size(24.dp)); Text("Loading lobby camera…") }
                bitmap != null -> Image(bitmap.asImageBitmap(), if (visitor) "Visitor still" else "Lobby still. Tap to load lobby", Modifier.fillMaxSize())
                state.lobbyError.isNotEmpty() -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text(state.lobbyError); Text("Tap to retry", color = MaterialTheme.colorScheme.primary) }
                else -> Text(if (visitor) "Tap to load visitor still" else "Tap to load lobby", color = MaterialTheme.colorScheme.primary)
            }
        }
        // The caption appears only while an image is shown and no load is in progress.
        if (bitmap != null && !state.lobbyLoading) Text(if (visitor) "Visitor still" else "Lobby still", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * appReviewExpanded and enrollmentExpanded only seed the saved toggles on first composition.
 * Changing them later has no effect once the user's state is saved.
 */
@Composable
fun SettingsScreen(
    state: ScreenState,
    listening: ListeningSettings = ListeningSettings(),
    pushStatus: PushRegistrationStatus = PushRegistrationStatus(),
    actions: DoorActions = DoorActions(),
    appReviewExpanded: Boolean = false,
    enrollmentExpanded: Boolean = false,
    done: () -> Unit = {},
) {
    var review by rememberSaveable { mutableStateOf(appReviewExpanded) }
    var enrollment by rememberSaveable { mutableStateOf(enrollmentExpanded) }
    // The system back gesture behaves the same as the Done button.
    BackHandler(onBack = done)
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().background(Color(0xFFF2F2F7)).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        PageTitle("Settings", "Done", done)
        // The Alerts group is shown only to signed-in users, because every control in it assumes
        // an active session.
        if (state.signedIn) {
            SettingsGroup("Alerts") {
                Text(pushStatus.detail, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                Text(if (listening.notificationsAllowed) "Notifications are allowed." else "Notifications are off.")
                if (!listening.notificationsAllowed) TextButton(onClick = actions.alerts) { Text("Enable notifications") }
                TextButton(onClick = actions.sound) { Text("Call sound and full-screen calls") }
                Text(if (listening.running) "Listening for door calls even when this screen is closed." else "The door listener is stopped.")
                // A single button switches between stop and start according to listening.running,
                // so its label and action always agree.
                TextButton(onClick = if (listening.running) actions.stopListening else actions.startListening) { Text(if (listening.running) "Stop listening" else "Start listening for calls") }
                if (!listening.batteryExempt) TextButton(onClick = actions.background) { Text("Allow background calls") }
                if (!listening.fullScreenAllowed) TextButton(onClick = actions.fullScreen) { Text("Allow full-screen door calls") }
                // The retry option appears only while push registration has not succeeded.
                if (!pushStatus.registered) TextButton(onClick = actions.retryPush) { Text("Retry alert registration") }
            }
        }
        SettingsGroup {
            Text("Builders Door connects approved clubhouse members to door calls and the lobby camera.")
            // The link opens through the platform URI handler, so it leaves the app and uses
            // whatever handler the system chooses.
            TextButton(onClick = { uriHandler.openUri("https://app.example/privacy") }) { Text("Privacy policy") }
            TextButton(onClick = { uriHandler.openUri("https://app.example/support") }) { Text("Support") }
        }
        if (state.signedIn) {
            SettingsGroup("Lobby tablet") {
                TextButton(onClick = actions.tabletHome) { Text("Set as managed Home") }
                Text("Choose Builders Door as the default Home app to return here after restart and unlock. You can change it in Android Settings.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            SettingsGroup("Lobby camera") { LobbyCamera(state, actions.camera) }
            SettingsGroup("This tablet") { DeviceDetailsContent(state, actions.rename) }
        }
        SettingsGroup("Access") {
            // Scanning is offered whether or not the user is signed in, but it is disabled while a
            // connection attempt is running.
            TextButton(onClick = actions.scan, enabled = !state.connecting) { Text("Scan enrollment QR") }
            Text("Use the enrollment QR shown by your administrator to authorize this tablet.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            // Passkey setup is hidden for delegated sessions and for signed-out users.
            if (state.signedIn && !state.delegated) TextButton(onClick = actions.setupPasskey) { Text("Set up passkey on this device") }
            if (state.signedIn) TextButton(onClick = actions.signOut, colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF3B30))) { Text("Sign out") }
            if (!state.signedIn) {
                // The sign-in form is offered only while signed out, and it is collapsed by
                // default unless enrollmentExpanded seeds it open.
                TextButton(onClick = { enrollment = !enrollment }) { Text("First sign-in ${if (enrollment) "−" else "+"}") }
                if (enrollment) EnrollmentForm(state, actions)
            }
        }
        SettingsGroup {
            Text("Version 0.3.3 · Build 12")
            TextButton(onClick = actions.updates) { Text("Check for updates") }
            TextButton(onClick = { review = !review }) { Text("App Review ${if (review) "−" else "+"}") }
            if (review) {
                Text("A sample preview is available for reviewers without a clubhouse account. It uses sample images and simulated door responses.")
                Text("Install the sample preview APK to explore without a clubhouse account.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Emits its fields directly into the caller's column, which here is the Access group. Phone and
 * code are saved across configuration changes and passed to the actions unvalidated. The code
 * field appears only after state.codeRequested is set. Both buttons are disabled while connecting.
 */
@Composable
private fun EnrollmentForm(state: ScreenState, actions: DoorActions) {
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
    TextButton(onClick = { actions.sendCode(phone) }, enabled = !state.connecting) { Text("Send one-time code") }
    if (state.codeRequested) {
        // take(6) truncates longer input. For example, pasting "12345678" leaves "123456".
        // KeyboardType.Number is only a keyboard hint and does not block non-digit characters.
        OutlinedTextField(code, { code = it.take(6) }, Modifier.fillMaxWidth(), label = { Text("One-time code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        Button(onClick = { actions.verify(code) }, enabled = !state.connecting) { Text("Verify code") }
    }
    // The detail text is always composed, even when it is empty.
    Text(state.detail, style = MaterialTheme.typography.bodySmall)
}

/**
 * The optional title sits indented above a white rounded card. Content runs in the card's
 * ColumnScope with 8dp spacing between items.
 */
@Composable
fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        title?.let { Text(it, modifier = Modifier.padding(start = 16.dp), color = Color.Gray, style = MaterialTheme.typography.labelLarge) }
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
        }
    }
}

/**
 * Emits two Texts without a container, so the caller's layout decides how they are arranged.
 */
@Composable
fun PreviewNotice() {
    Text("SAMPLE PREVIEW", color = Color(0xFFAD5700), fontWeight = FontWeight.Bold)
    Text("Sample data for App Review. This preview does not connect to a camera or open a real door.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
}
