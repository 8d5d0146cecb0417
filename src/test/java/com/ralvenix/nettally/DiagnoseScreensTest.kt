/*
 * Drives the diagnose tools through MainActivity with a Compose rule under Robolectric, and checks
 * both what each screen shows and what it saves. Each test opens a tool, enters a target and waits
 * on visible text. It then checks DiagnosticTestHistoryStore, which history rereads on every
 * access. Permissions, telephony and Wi-Fi scan results are set through Robolectric shadows before
 * the tool opens. Network tools run against loopback, a local SpeedTestServer, a closed port or
 * names under .invalid, which never resolve.
 */
package com.ralvenix.nettally

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowScanResult
import stubs.SpeedTestServer

@RunWith(RobolectricTestRunner::class)
class DiagnoseScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read loads the store afresh and sees runs saved since the last read.
     */
    private val history get() = DiagnosticTestHistoryStore(context).load()

    @Test
    fun tracerouteListsTheHopAndTestHistoryShowsIt() {
        compose.openDiagnoseTool("Traceroute")
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
        compose.tap("Run traceroute")
        compose.awaitText("Network hop")
        // The address appears twice: once as the entered target and once on the hop row.
        compose.onAllNodesWithText("127.0.0.1").assertCountEquals(2)
        // Polls the store for up to 10 s, since the run may be saved after the hop is already on
        // screen.
        compose.waitUntil(10_000) { history.any { it.type == DiagnosticTestType.TRACEROUTE } }
        assertEquals(DiagnosticTestStatus.SUCCESS, history.first().status)
        compose.onNodeWithContentDescription("Back to Diagnose").performClick()
        compose.tap("Test History")
        // One hop, since loopback answers on the first.
        compose.awaitText("Destination reached in 1 hops.")
    }

    @Test
    fun webQualityShowsTimingAndSavesTheSanitizedAddress() {
        val server = SpeedTestServer.start()
        try {
            compose.openDiagnoseTool("Web Quality")
            // The query string is part of the input so the saved target can be checked for its
            // absence.
            compose.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:${server.address.port}/__down?bytes=4096")
            compose.tap("Run web quality test")
            compose.awaitText("Timing breakdown")
            // 4096 bytes are expected to read as 4.0 KB (4096 / 1024).
            compose.awaitText("4.0 KB")
            val saved = history.single()
            assertEquals(DiagnosticTestType.WEB, saved.type)
            // Saved with scheme, host, port and path only; the query is gone.
            assertEquals("http://127.0.0.1:${server.address.port}/__down", saved.target)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun cellularShowsCarrierAndServingCell() {
        // Both are set before the tool opens, so the screen starts with telephony present and
        // location granted.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperatorName("Testcom")
        telephony.setNetworkOperator("310260")
        // One registered LTE cell with full identity and signal, expected as the serving cell,
        // plus two unregistered ones expected as neighbor cells.
        telephony.setAllCellInfo(
            listOf(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(42).setTac(7).setEarfcn(1850).setMcc("310").setMnc("260").build())
                    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(15).build())
                    .build(),
                // Two neighbors with no identity at all must still get their own list items.
                CellInfoLteBuilder.newBuilder().setRegistered(false).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(false).build(),
            ),
        )
        compose.openDiagnoseTool("Cellular")
        compose.awaitText("Testcom")
        // A plain scroll down the cells, so a crash of the list fails the test at once.
        compose.scrollTo("Refresh now")
        compose.onAllNodesWithText("Neighbor cell").assertCountEquals(2)
        // MCC "310" and MNC "260" of the serving cell, shown joined by " / ".
        compose.awaitText("310 / 260")
        compose.awaitText("Serving cell")
        // RSRP -95 is shown in dBm and RSSNR 15 in dB.
        compose.awaitText("-95 dBm")
        compose.onNodeWithText("15 dB").assertExists()
    }

    @Test
    fun networkHistoryShowsEntriesAndClears() {
        val store = NetworkHistoryStore(context)
        // The second entry drops signal from 70 to 50 and raises devices from 3 to 5, which the
        // screen is expected to state as a 20 point drop and 2 more devices.
        val base = NetworkHistoryEntry(1_000, "HomeNet", "Wi-Fi", 70, 433, 5180, "WPA3-Personal", "abc", 3)
        store.append(base)
        store.append(base.copy(recordedAt = 2_000, signalPercent = 50, deviceCount = 5))
        compose.openDiagnoseTool("Network History")
        compose.awaitText("Signal dropped by 20 points.", substring = true)
        compose.awaitText("Discovered devices increased by 2.", substring = true)
        compose.awaitText("70% signal", substring = true)
        compose.tap("Clear saved history")
        // The second tap confirms the clear that the first one asked for.
        compose.onNodeWithText("Clear").performClick()
        compose.awaitText("No history has been captured yet", substring = true)
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun pingCountsRepliesAndRecordsTheRun() {
        compose.openDiagnoseTool("Ping")
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
        compose.tap("Start")
        // Sent and Received both read n once n probes have come back.
        compose.waitUntil(15_000) { (3..9).any { compose.onAllNodesWithText("$it").fetchSemanticsNodes().size == 2 } }
        compose.onNodeWithText("Reply from 127.0.0.1", substring = true).assertExists()
        compose.tap("Stop")
        compose.waitForIdle()
        val run = history.single()
        assertEquals(DiagnosticTestType.PING, run.type)
        assertEquals(DiagnosticTestStatus.SUCCESS, run.status)
        // Packets is saved as "received/sent", e.g. "4/4".
        val (received, sent) = run.metrics.getValue("Packets").split("/").map { it.toInt() }
        assertTrue(sent >= 3)
        // Loopback loses nothing, so every probe sent was received.
        assertEquals(sent, received)
        compose.onNodeWithText("Start").assertExists()
    }

    @Test
    fun pingOfAnUnknownHostEndsTheRunWithItsError() {
        compose.openDiagnoseTool("Ping")
        compose.onNode(hasSetTextAction()).performTextReplacement("no-such-host.invalid")
        compose.tap("Start")
        compose.awaitText("Error:", substring = true)
        compose.onNodeWithText("Start").assertExists()
        // A run that ends in an error is not saved.
        assertTrue(history.isEmpty())
    }

    @Test
    fun dnsLookupListsRecordsOrShowsTheError() {
        compose.openDiagnoseTool("DNS Lookup")
        compose.onNode(hasSetTextAction()).performTextReplacement("localhost")
        compose.tap("Lookup")
        // Both look-ups wait on the machine's resolver, so they get time, as in the device scan test.
        compose.awaitText("Resolved in", substring = true, timeoutMillis = 60_000)
        compose.onNodeWithText("127.0.0.1").assertExists()
        // The record type shows as A for the IPv4 answer.
        compose.onNodeWithText("A").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("nothing.invalid")
        compose.tap("Lookup")
        compose.awaitText("No DNS answers", substring = true, timeoutMillis = 60_000)
        // The failed look-up must remove the earlier answer and its timing, not only add the
        // error.
        assertTrue(compose.onAllNodesWithText("127.0.0.1").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Resolved in", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun speedTestReachesDoneAndRecordsAgainstTheServer() {
        val server = SpeedTestServer.start()
        try {
            // The local server's base address is saved before the tool opens, so the test runs
            // against it.
            AppPreferences(context).saveSpeedTestServer("http://127.0.0.1:${server.address.port}")
            compose.openDiagnoseTool("Speed Test")
            compose.tap("Start")
            compose.awaitText("Test Completed", timeoutMillis = 60_000)
            val run = history.single()
            assertEquals(DiagnosticTestType.SPEED, run.type)
            // The saved target is the host alone, without scheme or port.
            assertEquals("127.0.0.1", run.target)
            // Metrics read as "N Mbps", and both directions must have moved some data.
            assertTrue(run.metrics.getValue("Download").removeSuffix(" Mbps").toDouble() > 0)
            assertTrue(run.metrics.getValue("Upload").removeSuffix(" Mbps").toDouble() > 0)
            compose.awaitText("Download")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun speedTestAgainstNoServerShowsAnErrorAndRecordsNothing() {
        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // connection is refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        AppPreferences(context).saveSpeedTestServer("http://127.0.0.1:$closed")
        compose.openDiagnoseTool("Speed Test")
        compose.tap("Start")
        compose.awaitText("refused", substring = true)
        // After the error the screen is back at Ready.
        compose.onNodeWithText("Ready").assertExists()
        assertTrue(history.isEmpty())
    }

    @Test
    fun wifiAnalyzerListsAccessPointsOfTheChosenBand() {
        // Scan results are read only with location granted, so the grant comes first.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // Two 2.4 GHz APs (2412 gives channel 1, 2437 gives channel 6) and one 5 GHz AP (5180
        // gives channel 36), so each band shows a different list.
        wifi.setScanResults(
            listOf(
                ShadowScanResult.newInstance("Alpha", "00:11:22:33:44:01", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("Bravo", "00:11:22:33:44:02", "[WPA2]", -70, 2437),
                ShadowScanResult.newInstance("Charlie", "00:11:22:33:44:03", "[WPA2]", -60, 5180),
            ),
        )
        compose.openDiagnoseTool("Wi-Fi Analyzer")
        compose.awaitText("Channel 1 · -50 dBm")
        compose.awaitText("Channel 6 · -70 dBm")
        // The screen starts on 2.4 GHz, so the 5 GHz AP stays absent until its chip is tapped.
        assertTrue(compose.onAllNodesWithText("Charlie").fetchSemanticsNodes().isEmpty())
        compose.tap("5 GHz")
        compose.awaitText("Channel 36 · -60 dBm")
        assertTrue(compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().isEmpty())
    }
}
