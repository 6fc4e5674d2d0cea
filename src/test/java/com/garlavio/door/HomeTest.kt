/*
 * Launches MainActivity under Robolectric and checks the signed-out Home texts, then checks that
 * Settings shows the enrollment scan button and that Done returns to Home.
 */
package com.garlavio.door

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The app opens signed out on Home; Settings opens and Done returns Home.
    @Test
    fun opensSignedOutHomeAndSettings() {
        compose.onNodeWithText("Sign in to Builders Door").assertIsDisplayed()
        compose.onNodeWithText("Sign in with a passkey").assertIsDisplayed()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Scan enrollment QR").assertIsDisplayed()
        compose.onNodeWithText("Done").performClick()
        // Seeing the passkey button again proves Home is back, not only that Settings closed.
        compose.onNodeWithText("Sign in with a passkey").assertIsDisplayed()
    }
}
