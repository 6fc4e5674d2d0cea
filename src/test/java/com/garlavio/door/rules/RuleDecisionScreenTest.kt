/*
 * Renders DoorDecisionScreen in MainActivity under Robolectric native graphics and tracks the
 * camera still's top-left corner in root coordinates. Zooming in moves that corner left of its
 * unzoomed position. When the image is swapped or double-tapped, the corner must return to exactly
 * where it started.
 */
package com.garlavio.door.rules

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.garlavio.door.DoorDecisionScreen
import com.garlavio.door.MainActivity
import com.garlavio.door.ScreenState
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RuleDecisionScreenTest {
    // MainActivity is the only activity in the manifest; each test puts its own content in it.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JPEG-encodes a 64×36 single-colour bitmap, so two colours give different bytes for a still
     * of the same size.
     */
    private fun still(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    // A still the user has pinched is replaced by a new one of the same size in the same call: it
    // starts unzoomed, and pinch and double-tap act on it.
    @Test
    fun pinchAndDoubleTapFollowANewStillOfTheSameSize() {
        var state by mutableStateOf(ScreenState(callID = "call-a", image = still(Color.RED)))
        compose.runOnUiThread { compose.activity.setContent { DoorDecisionScreen(state, {}, {}) } }
        val image = compose.onNodeWithContentDescription("Current lobby camera")
        // The image node's top-left corner in root coordinates; zooming in moves it left, and
        // resetting restores the first value exactly.
        fun corner() = image.fetchSemanticsNode().layoutInfo.coordinates.localToRoot(Offset.Zero)
        fun pinch() = image.performTouchInput {
            // The fingers move apart from 20 to 300 pixels about the centre, which zooms in.
            pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f))
        }
        val unzoomed = corner()
        pinch()
        assertTrue(corner().x < unzoomed.x)
        // Only the image changes; callID stays "call-a", so this is the same call receiving a new
        // frame.
        state = state.copy(image = still(Color.BLUE))
        compose.waitForIdle()
        assertEquals(unzoomed, corner())
        pinch()
        assertTrue(corner().x < unzoomed.x)
        // A double tap on a zoomed still brings it back to the unzoomed corner.
        image.performTouchInput { doubleClick() }
        compose.waitForIdle()
        assertEquals(unzoomed, corner())
    }
}
