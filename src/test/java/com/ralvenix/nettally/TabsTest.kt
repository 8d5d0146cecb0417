/*
 * Drives MainActivity's tabs through the UI under Robolectric. It covers a device scan over a
 * faked Wi-Fi DHCP setup, dashboard card customization, theme colours read back from drawn pixels,
 * and the AI tab against a local LlmServer. Each test acts through the tap, scrollTo, openTab and
 * awaitText helpers. It then checks both the screen and what the app stored in
 * NetworkHistoryStore, DashboardLayoutStore or AppPreferences. Activity recreation shows which
 * choices outlive the activity.
 */
package com.ralvenix.nettally

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.LlmServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun devicesScanListsLoopbackHostsAndRecordsHistory() {
        fun ipv4(last: Int) = 127 or (last shl 24)
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setDhcpInfo(DhcpInfo().apply { ipAddress = ipv4(20); gateway = ipv4(1) })
        compose.openTab("Devices")
        compose.tap("Scan")
        // Parallel reverse look-ups can wait for the resolver's time-out here, so the scan gets time.
        compose.waitUntil(180_000) { compose.onAllNodesWithText("Scan").fetchSemanticsNodes().isNotEmpty() }
        compose.awaitText("Gateway")
        val first = compose.onNodeWithText("127.0.0.1").fetchSemanticsNode().boundsInRoot.top
        assertTrue(first < compose.onNodeWithText("127.0.0.2").fetchSemanticsNode().boundsInRoot.top)
        compose.awaitText("127.0.0.20")
        compose.onNodeWithText("This device").assertExists()
        // The device's own address must appear once, as the This device entry, and not also as a
        // scanned host.
        assertEquals(1, compose.onAllNodesWithText("127.0.0.20").fetchSemanticsNodes().size)
        // The scan must have saved history, and the first loaded entry must count more than one
        // device.
        val entry = NetworkHistoryStore(context).load().first()
        assertTrue(entry.deviceCount > 1)
        compose.awaitText("127.0.0.254")
    }

    @Test
    fun dashboardCustomizationIsShownAndKept() {
        compose.tap("Customize")
        // The switch is picked by DashboardCardId ordinal, so this relies on the switches being
        // listed in enum order. Clicking it hides the Network map card.
        compose.onAllNodes(isToggleable())[DashboardCardId.NETWORK_MAP.ordinal].performClick()
        compose.scrollTo("What changed?")
        // One move up puts NETWORK_CHANGES ahead of LIVE_SNAPSHOT, which gives the expected order
        // below.
        compose.onNodeWithContentDescription("Move What changed? up").performClick()
        compose.tap("Done")
        // NETWORK_MAP stays in the stored order while hidden, so hiding removes it from the screen
        // only.
        val expected = listOf(DashboardCardId.OVERVIEW, DashboardCardId.QUICK_ACTIONS, DashboardCardId.NETWORK_MAP,
            DashboardCardId.NETWORK_CHANGES, DashboardCardId.LIVE_SNAPSHOT)
        compose.awaitText("Live snapshot")
        assertTrue(compose.onAllNodesWithText("Network map").fetchSemanticsNodes().isEmpty())
        // After recreate, the order and the hidden card must come back from DashboardLayoutStore.
        compose.activityRule.scenario.recreate()
        compose.awaitText("Live snapshot")
        val whatChanged = compose.onNodeWithText("What changed?").fetchSemanticsNode().boundsInRoot.top
        assertTrue(whatChanged < compose.onNodeWithText("Live snapshot").fetchSemanticsNode().boundsInRoot.top)
        assertTrue(compose.onAllNodesWithText("Network map").fetchSemanticsNodes().isEmpty())
        assertEquals(expected, DashboardLayoutStore(context).load().cards.map { it.id })
        compose.tap("Customize")
        compose.tap("Reset default")
        // Reset default must store exactly defaultDashboardLayout(), and Network map must show
        // again after Done.
        assertEquals(defaultDashboardLayout(), DashboardLayoutStore(context).load())
        compose.tap("Done")
        compose.awaitText("Network map")
    }

    @Test
    fun themeChoiceChangesTheColoursAndSurvivesRecreation() {
        compose.openTab("Settings")
        compose.tap("Light")
        val light = backgroundPixel()
        compose.tap("Dark")
        val dark = backgroundPixel()
        // Both samples come from the same pixel, so a difference shows that the theme choice
        // changed the colours.
        assertNotEquals(light, dark)
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(dark, backgroundPixel())
    }

    @Test
    fun invalidAiProviderShowsItsMessageAndIsNotSaved() {
        compose.openTab("Settings")
        // A plain HTTP base URL on a non-loopback host must be refused with the message below, and
        // the stored base URL must stay empty.
        saveProvider("OpenAI compatible", "http://example.com", "key")
        compose.awaitText("Use HTTPS. Plain HTTP is allowed only for localhost and the Android emulator host.")
        assertEquals("", AppPreferences(context).loadLlmConfig().baseUrl)
    }

    @Test
    fun aiTabAnswersThroughEachProtocolAndShowsErrors() {
        val server = LlmServer.start()
        try {
            // This one recorded ping is the single history line that the expected answers count as
            // "1 history lines".
            DiagnosticTestHistoryStore(context).record(
                DiagnosticTestResult(DiagnosticTestType.PING, "1.1.1.1", DiagnosticTestStatus.SUCCESS, "9.0 ms average · 0% loss",
                    emptyMap(), DiagnosticNetworkContext("Wi-Fi", null)),
            )
            // Each triple holds a protocol, an API key and the expected reply. test-key is the
            // default key LlmServer.start accepts, and the wrong key must show the server's 401
            // message.
            for ((protocol, key, answer) in listOf(
                Triple("OpenAI compatible", "test-key", "diag-model read \"Why slow?\" with 1 history lines."),
                Triple("Anthropic compatible", "test-key", "diag-model read \"Why slow?\" with 1 history lines."),
                Triple("OpenAI compatible", "wrong", "Invalid API key."),
            )) {
                compose.openTab("Settings")
                // The loopback address, as the other stand-in tests use, needs no name look-up.
                saveProvider(protocol, "http://127.0.0.1:${server.address.port}", key)
                compose.awaitText("Provider saved.")
                compose.openTab("AI")
                // onNode needs exactly one editable field on the AI tab, and it is taken as the
                // question box.
                compose.onNode(hasSetTextAction()).performTextReplacement("Why slow?")
                compose.tap("Send")
                compose.awaitText(answer)
            }
        } finally {
            server.stop(0)
        }
    }

    /**
     * Fills the provider form for the chosen protocol. Each field is matched by its label together
     * with a set-text action, so the field is found rather than its caption.
     */
    private fun saveProvider(protocol: String, baseUrl: String, key: String) {
        compose.tap(protocol)
        compose.scrollTo("Provider base URL")
        compose.onNode(hasText("Provider base URL") and hasSetTextAction()).performTextReplacement(baseUrl)
        compose.onNode(hasText("Model") and hasSetTextAction()).performTextReplacement("diag-model")
        compose.onNode(hasText("API key") and hasSetTextAction()).performTextReplacement(key)
        compose.tap("Save provider")
    }

    /**
     * Draws the decor view into a bitmap and reads the pixel 2 px in from the right edge at
     * mid-height as the background. waitForIdle runs first so a theme change has been applied
     * before drawing.
     */
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width - 2, view.height / 2)
    }
}
