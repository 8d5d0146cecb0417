/*
 * Shows a live ping run and keeps it in step with the screen's lifetime. PingScreen creates the
 * counters, RTT statistics, log lines and latency history once and hands them to
 * PingScreenContent, which owns the Start/Stop button and the ping loop. The statistics card,
 * latency chart and log list here only read those holders, so they recompose as the loop posts
 * each result. The run's Job is shared through one holder, which lets both Stop and leaving the
 * screen cancel the same loop.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import java.util.Locale
import kotlinx.coroutines.Job

@Composable
fun PingScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the running loop's Job, so the dispose handler below can cancel whatever run the
    // content started.
    val pingJob = remember { mutableStateOf<Job?>(null) }
    val sent = remember { mutableIntStateOf(0) }
    val received = remember { mutableIntStateOf(0) }
    val average = remember { mutableDoubleStateOf(0.0) }
    val minimum = remember { mutableDoubleStateOf(0.0) }
    val maximum = remember { mutableDoubleStateOf(0.0) }
    val logs = remember { mutableStateListOf<String>() }
    val rttHistory = remember { mutableStateListOf<Float>() }
    // The state holders are created once, and so is the content that reads and writes them.
    val pingContent = remember {
        // The host text, running flag and RTT sum are created inline, so only the content object
        // holds them. This screen never reads the host, the flag or the sum.
        PingScreenContent(
            DiagnosticTestHistoryStore(context), context, scope, mutableStateOf(""), mutableStateOf(false), logs, rttHistory,
            pingJob, sent, received, average, minimum, maximum, mutableDoubleStateOf(0.0),
        )
    }
    // Leaving the screen stops a run.
    DisposableEffect(Unit) { onDispose { pingJob.value?.cancel() } }

    DiagnosticLazyScreen {
        item { DiagnosticHeader("Ping", "Sends one ICMP echo about every second until Stop.", onBack) }
        item { Card { with(pingContent) { content() } } }
        item {
            // Min, max and average are shown only after a reply. Before that, the minimum holds
            // the large start value that Start sets, and it must not reach the screen.
            val hasReplies = received.intValue > 0
            // This is the same truncating formula that Stop records. For example, 4 sent and 1
            // received shows 75%, and 3 sent and 1 received shows 66% rather than 66.7%.
            val loss = if (sent.intValue > 0) (sent.intValue - received.intValue) * 100 / sent.intValue else 0
            DiagnosticCard {
                DiagnosticValueRow("Sent", sent.intValue.toString())
                DiagnosticValueRow("Received", received.intValue.toString())
                DiagnosticValueRow("Loss", "$loss%")
                DiagnosticValueRow("Average", if (hasReplies) String.format(Locale.US, "%.1f ms", average.doubleValue) else "—")
                DiagnosticValueRow("Minimum", if (hasReplies) String.format(Locale.US, "%.1f ms", minimum.doubleValue) else "—")
                DiagnosticValueRow("Maximum", if (hasReplies) String.format(Locale.US, "%.1f ms", maximum.doubleValue) else "—")
            }
        }
        // The history gets one entry for every probe sent. Each reply adds its RTT and each
        // timeout adds -1.
        item { Card { LatencyHistoryContent(rttHistory) } }
        // Each line becomes its own lazy item, so a long run adds rows without rebuilding the rest
        // of the list.
        items(logs) { Text(it, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
