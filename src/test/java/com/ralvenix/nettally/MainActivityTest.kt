/*
 * Starts MainActivity under Robolectric and checks that the five bottom-bar labels are composed
 * and that the Diagnose tab lists nine tools.
 */
package com.ralvenix.nettally

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsBottomBarAndDiagnoseList() {
        listOf("Dashboard", "Devices", "Diagnose", "AI", "Settings").forEach {
            // Using onAllNodesWithText with onFirst keeps the check from failing when a label
            // matches more than one node.
            compose.onAllNodesWithText(it).onFirst().assertExists()
        }
        compose.onNodeWithText("Diagnose").performClick()
        // performScrollToNode fails if no node has the text, so each tool is proven present even
        // when it lies beyond the visible part of the list.
        listOf("Ping", "DNS Lookup", "Speed Test", "Wi-Fi Analyzer", "Traceroute", "Web Quality", "Test History", "Cellular", "Network History")
            .forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
    }
}
