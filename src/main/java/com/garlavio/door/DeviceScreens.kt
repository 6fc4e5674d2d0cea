/*
 * Builds the Compose screens for a door call and for device settings. DoorDecisionScreen shows a
 * zoomable lobby still and sends Open or Dismiss back through callbacks. The still decodes the
 * image bytes from ScreenState, measures its box and works out a fit scale. Pinch and pan gestures
 * go through DoorZoomState.transform, and a graphicsLayer applies the resulting scale and pan.
 * DeviceDetailsContent keeps a local editable name that resets when either name source changes,
 * and it fills each detail row from metadata or details with fixed fallbacks.
 */
package com.garlavio.door

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garlavio.door.calls.DoorZoomState
import com.garlavio.door.core.validDeviceName
import kotlin.math.min

@Composable
fun DoorDecisionScreen(state: ScreenState, open: () -> Unit, dismiss: () -> Unit) {
    // A system back press takes the same path as the Dismiss button.
    BackHandler(onBack = dismiss)
    Column(
        Modifier.fillMaxSize().background(Color.White).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Someone's at the door", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = Color.Black)
        Text("Lobby camera · Pinch to zoom. Double-tap to reset.", color = Color.Gray)
        ZoomableLobbyStill(
            state = state,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).heightIn(min = 170.dp),
        )
        // A non-null commandStatus takes the place of the general status line.
        Text(state.commandStatus ?: state.status, color = Color.Gray)
        Button(
            onClick = open, enabled = state.canOpen, shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Open door") }
        OutlinedButton(
            onClick = dismiss, shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Dismiss") }
        Text("Open only if you recognize and trust the person shown.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ZoomableLobbyStill(state: ScreenState, modifier: Modifier) {
    // Decoding is keyed on the image bytes, so other recompositions reuse the bitmap. A missing
    // image, or bytes BitmapFactory cannot decode, leaves the bitmap null and shows the fallback
    // text.
    val bitmap = remember(state.image) { state.image?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    // A new callID or a new still creates a fresh DoorZoomState, so the zoom from the previous
    // still never carries over.
    val zoom = remember(state.callID, state.image) { mutableStateOf(DoorZoomState()) }
    // The size stays zero until the first onSizeChanged, so the fit check falls back to a scale of
    // 1 on the first pass.
    val size = remember { mutableStateOf(IntSize.Zero) }
    val viewportWidth = size.value.width.toFloat()
    val viewportHeight = size.value.height.toFloat()
    // Scale that fits the still inside the viewport
    val fit = if (bitmap != null && viewportWidth > 0f && viewportHeight > 0f) {
        // The smaller ratio keeps the whole still visible. For example, a 1600x900 box and a
        // 1280x960 bitmap give min(1.25, 0.9375) = 0.9375, which draws at 1200x900 with bars on
        // the sides.
        min(viewportWidth / bitmap.width, viewportHeight / bitmap.height)
    } else {
        1f
    }
    // With no bitmap, the image size is taken to be the whole viewport.
    val imageWidth = bitmap?.width?.times(fit) ?: viewportWidth
    val imageHeight = bitmap?.height?.times(fit) ?: viewportHeight
    Box(
        modifier.background(Color.Black).clipToBounds()
            .onSizeChanged { size.value = it }
            .pointerInput(zoom, imageWidth, imageHeight, size.value) {
                // The handler captures the zoom state and the image and viewport sizes, so the
                // pointerInput keys restart it when any of them change. Without those keys it would
                // keep writing to a replaced zoom state or using stale sizes.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    zoom.value = zoom.value.transform(gestureZoom, pan.x, pan.y, imageWidth, imageHeight, viewportWidth, viewportHeight)
                }
            }
            .pointerInput(zoom) {
                // Double-tap uses its own pointerInput, so it does not restart when the sizes
                // change, only when a new call or still replaces the zoom state.
                detectTapGestures(onDoubleTap = { zoom.value = zoom.value.reset() })
            },
        Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap.asImageBitmap(), "Current lobby camera",
                Modifier.fillMaxSize().graphicsLayer {
                    // The zoom state is read inside the graphicsLayer block, so a gesture updates
                    // the layer transform without recomposing the Image.
                    val value = zoom.value
                    scaleX = value.scale
                    scaleY = value.scale
                    translationX = value.panX
                    translationY = value.panY
                },
            )
        } else Text("Camera image unavailable", color = Color.White)
    }
}

@Composable
fun DeviceSettingsScreen(state: ScreenState, rename: (String) -> Unit, done: () -> Unit) {
    // The rename callback is passed through DoorActions, and the settings layout comes from
    // SettingsScreen.
    SettingsScreen(state = state, actions = DoorActions(rename = rename), done = done)
}

@Composable
fun ColumnScope.DeviceDetailsContent(state: ScreenState, rename: (String) -> Unit) {
    val metadata = state.deviceMetadata
    val details = state.deviceDetails
    // The server-side name wins over the local metadata name, and the fixed label is used only
    // when both are null.
    val initial = details?.deviceName ?: metadata?.deviceName ?: "Lobby tablet"
    // The field keeps the user's edits across recompositions. When either source name changes,
    // unsaved edits are replaced by the new initial value.
    val name = remember(metadata?.deviceName, details?.deviceName) { mutableStateOf(initial) }
    OutlinedTextField(
        name.value,
        { name.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Device name") },
        isError = !validDeviceName(name.value),
        singleLine = true,
    )
    // validDeviceName gates both the error flag and this button, so an invalid name cannot be
    // saved. The raw field text is sent as typed.
    TextButton(
        { rename(name.value) },
        enabled = validDeviceName(name.value),
    ) { Text("Save device name") }
    // An empty deviceStatus hides the line entirely.
    if (state.deviceStatus.isNotEmpty()) Text(state.deviceStatus)
    // Each part is chosen separately, metadata first. If only a manufacturer is known from either
    // source, the row shows just that. If neither part is known, the empty join turns into
    // "Unavailable".
    val model = listOfNotNull(metadata?.manufacturer ?: details?.manufacturer, metadata?.model ?: details?.model).joinToString(" ").ifBlank { "Unavailable" }
    DeviceDetail("Model", model)
    DeviceDetail("Short Android ID", metadata?.androidIdShort ?: details?.androidIdShort ?: "Unavailable")
    // Without metadata, the row shows the hard-coded version string.
    DeviceDetail("App version", metadata?.appVersion ?: "0.3.3")
    DeviceDetail("Server device ID", details?.deviceId ?: "Unavailable")
    // A blank enrolledBy is treated the same as a missing one.
    DeviceDetail("Enrolled by", details?.enrolledBy?.ifBlank { "Unavailable" } ?: "Unavailable")
    DeviceDetail("Last seen", details?.lastSeen ?: "Unavailable")
    // A false onNetwork is reported as not confirmed rather than as absent. Only missing details
    // give "Unavailable".
    val presence = when {
        details == null -> "Unavailable"
        details.onNetwork -> "On the clubhouse network"
        else -> "Not confirmed on the clubhouse network"
    }
    DeviceDetail("In building", presence)
}

/**
 * Stacks the label above its value with a 4 dp gap.
 */
@Composable private fun DeviceDetail(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
