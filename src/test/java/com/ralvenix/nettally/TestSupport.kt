package com.ralvenix.nettally

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Opens a bottom-bar tab. */
fun ComposeTestRule.openTab(label: String) {
    onAllNodesWithText(label).onFirst().performClick()
    waitForIdle()
}

/** Opens a tool from the Diagnose list, as a user taps it. */
fun ComposeTestRule.openDiagnoseTool(name: String) {
    openTab("Diagnose")
    scrollTo(name)
    onNodeWithText(name).performClick()
    waitForIdle()
}

/** Scrolls the screen's list until a node with this text is composed. */
fun SemanticsNodeInteractionsProvider.scrollTo(text: String, substring: Boolean = false) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))
}

/** Waits for a text to show, scrolling the list to it. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
    waitUntil(timeoutMillis) {
        runCatching { scrollTo(text, substring) }.isSuccess &&
            onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Scrolls to a node with this text and taps it. */
fun ComposeTestRule.tap(text: String) {
    scrollTo(text)
    onNodeWithText(text).performClick()
    waitForIdle()
}
