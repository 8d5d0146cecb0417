/*
 * Runs ping against one host until it is stopped, and records a summary when it ends. Start clears
 * every holder it was given and launches an IO coroutine. That coroutine resolves the host once,
 * then runs one system ping per second and applies each parsed RTT to the counters on the main
 * thread. Stop cancels that coroutine and, if anything was sent, writes the totals to the test
 * history store. An error inside the loop clears the running flag and the job, just as Stop does,
 * but it records nothing.
 */
package com.ralvenix.nettally

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the ping target row and its Start/Stop button. All run state lives in holders passed in by
 * the caller, so this class only reads and writes those holders.
 */
internal class PingScreenContent(
    private val testHistoryStore: DiagnosticTestHistoryStore,
    private val context: Context,
    private val scope: CoroutineScope,
    private val hostState: MutableState<String>,
    private val isRunningState: MutableState<Boolean>,
    private val pingLogs: SnapshotStateList<String>,
    private val rttHistory: SnapshotStateList<Float>,
    private val pingJobState: MutableState<Job?>,
    private val packetsSentState: MutableIntState,
    private val packetsReceivedState: MutableIntState,
    private val avgRttState: MutableDoubleState,
    private val minRttState: MutableDoubleState,
    private val maxRttState: MutableDoubleState,
    private val sumRttState: MutableDoubleState,
) {
    /**
     * Adds to the caller's ColumnScope. Each recomposition reads the running flag, which toggles
     * the field's enabled state and the button's label, icon and colour together.
     */
    @Composable
    fun ColumnScope.content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Target Host", color = Color(0xFF8EA0B8), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // While a run is active, edits are ignored and the field is disabled. This keeps
                // the host the loop resolved equal to the host that Stop records as the target.
                OutlinedTextField(
                    value = hostState.value, 
                    onValueChange = { if (!isRunningState.value) hostState.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("8.8.8.8") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        focusedBorderColor = Color(0xFF62C6FF),
                        unfocusedBorderColor = Color(0xFF1F2E45)
                    ),
                    singleLine = true,
                    enabled = !isRunningState.value
                )
                // The click handler is kept across recompositions unless the store, context or
                // scope changes. It still sees current values because it reads them through the
                // state holders.
                Button(onClick = remember(testHistoryStore, context, scope) {
                    {
                            // The running flag alone decides which branch a click takes, so a run
                            // that ended with an error makes the next click a Start.
                            if (isRunningState.value) {
                                // The running flag is cleared before the job is cancelled. The
                                // reference is then dropped so the next Start launches a fresh
                                // job.
                                isRunningState.value = false
                                pingJobState.value?.cancel()
                                pingJobState.value = null
                                // A run that sent nothing is not recorded, and this check also
                                // keeps the loss division below from dividing by zero.
                                if (packetsSentState.intValue > 0) {
                                    // Integer division truncates the percentage. For example, 10
                                    // sent and 7 received gives 30, and 3 sent and 2 received
                                    // gives 33 rather than 33.3.
                                    val loss = (packetsSentState.intValue - packetsReceivedState.intValue) * 100 / packetsSentState.intValue
                                    // Nothing is recorded when the loop ends on an error, because
                                    // only a Stop click reaches this call. A run where every probe
                                    // timed out is still recorded, as a warning.
                                    testHistoryStore.record(
                                        DiagnosticTestResult(
                                            type = DiagnosticTestType.PING,
                                            target = hostState.value.trim(),
                                            status = if (packetsReceivedState.intValue > 0) DiagnosticTestStatus.SUCCESS else DiagnosticTestStatus.WARNING,
                                            summary = if (packetsReceivedState.intValue > 0) {
                                                // Locale.US keeps the decimal point a dot on every
                                                // device locale. An average of 23.46 with 30 loss
                                                // gives "23.5 ms average · 30% loss".
                                                String.format(Locale.US, "%.1f ms average · %d%% loss", avgRttState.doubleValue, loss)
                                            } else {
                                                "No replies · 100% loss"
                                            },
                                            metrics = linkedMapOf(
                                                "Packets" to "${packetsReceivedState.intValue}/${packetsSentState.intValue}",
                                                "Average RTT" to if (packetsReceivedState.intValue > 0) {
                                                    // The average is sum divided by received, as
                                                    // computed in the loop. For example, replies of 20
                                                    // and 31 ms give 25.5 ms.
                                                    String.format(Locale.US, "%.1f ms", avgRttState.doubleValue)
                                                } else {
                                                    "—"
                                                },
                                                "Minimum RTT" to if (packetsReceivedState.intValue > 0) {
                                                    // This can hold Double.MAX_VALUE only while received
                                                    // is zero, and that case takes the dash branch
                                                    // instead.
                                                    String.format(Locale.US, "%.1f ms", minRttState.doubleValue)
                                                } else {
                                                    "—"
                                                },
                                                "Maximum RTT" to if (packetsReceivedState.intValue > 0) {
                                                    String.format(Locale.US, "%.1f ms", maxRttState.doubleValue)
                                                } else {
                                                    "—"
                                                },
                                                "Packet loss" to "$loss%"
                                            ),
                                            network = context.captureDiagnosticNetworkContext()
                                        )
                                    )
                                }
                            } else {
                                // Counters, logs and history are reset before the running flag is
                                // raised, so a new run never shows the previous run's figures.
                                pingLogs.clear()
                                // Sent and received must both restart at zero. Otherwise the loss
                                // formula would mix this run's counts with the last run's.
                                packetsSentState.intValue = 0
                                packetsReceivedState.intValue = 0
                                // Min starts at the largest double so the first measured RTT
                                // always replaces it, and max starts at zero for the same reason.
                                minRttState.doubleValue = Double.MAX_VALUE
                                maxRttState.doubleValue = 0.0
                                avgRttState.doubleValue = 0.0
                                // The sum must reset as well. The average is sum divided by
                                // received, so a stale sum would inflate every average in the new
                                // run.
                                sumRttState.doubleValue = 0.0
                                rttHistory.clear()
                                isRunningState.value = true
                                // The job is kept so that Stop can cancel it.
                                pingJobState.value = scope.launch(Dispatchers.IO) {
                                    try {
                                        // The name is resolved once per run, and every probe after
                                        // that targets the same address. If the lookup throws, the
                                        // run ends through the error handler below before any
                                        // probe is sent.
                                        val address = InetAddress.getByName(hostState.value.trim()).hostAddress
                                        while (true) {
                                            // Sends one echo request and waits at most 1 second
                                            // for a reply. Each loop therefore takes about the
                                            // probe time plus the 1 second delay below.
                                            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", address)
                                                .redirectErrorStream(true)
                                                .start()
                                            // Read all output before waitFor, as runTraceroute does.
                                            val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
                                            // The exit code is ignored. Success is judged only by
                                            // finding a time value in the output.
                                            process.waitFor()
                                            // Matches both "time=23.4" and "time<1". The first
                                            // gives 23.4, and the second counts as 1 ms.
                                            val time = Regex("time[=<]([0-9.]+)").find(output)?.groupValues?.get(1)
                                            // With no match, or a value that does not parse, the
                                            // RTT is null and the probe counts as a timeout.
                                            val rtt = time?.toDoubleOrNull()
                                            // Results are posted on the main thread, as scanHosts does.
                                            withContext(Dispatchers.Main) {
                                                // Every probe is counted as sent, whether or not it
                                                // was answered. All counter writes happen on the
                                                // main thread, so the screen never sees a
                                                // half-updated set.
                                                packetsSentState.intValue += 1
                                                if (rtt != null) {
                                                    packetsReceivedState.intValue += 1
                                                    sumRttState.doubleValue += rtt
                                                    // Min and max update only on replies, so timeouts
                                                    // never pull the minimum down or the maximum up.
                                                    minRttState.doubleValue = minOf(minRttState.doubleValue, rtt)
                                                    maxRttState.doubleValue = maxOf(maxRttState.doubleValue, rtt)
                                                    // received was incremented above, so the divisor is
                                                    // at least 1 here.
                                                    avgRttState.doubleValue = sumRttState.doubleValue / packetsReceivedState.intValue
                                                    rttHistory.add(rtt.toFloat())
                                                    pingLogs.add("Reply from $address: time=$time ms")
                                                } else {
                                                    // -1 marks a lost probe, so the history stays one
                                                    // entry per probe sent.
                                                    rttHistory.add(-1f)
                                                    pingLogs.add("Request timed out")
                                                }
                                            }
                                            // This delay and the withContext calls are suspension
                                            // points. A cancel from Stop takes effect at one of
                                            // them, as a CancellationException thrown out of the
                                            // loop.
                                            delay(1_000)
                                        }
                                    } catch (cancellation: CancellationException) {
                                        // Cancellation must pass through untouched. If it were
                                        // caught by the handler below, every Stop would log an
                                        // error.
                                        throw cancellation
                                    } catch (failure: Exception) {
                                        // An unknown host or a ping that cannot start ends the run.
                                        withContext(Dispatchers.Main) {
                                            // When the exception has no message, its class name is
                                            // shown instead.
                                            pingLogs.add("Error: ${failure.message ?: failure.javaClass.simpleName}")
                                            isRunningState.value = false
                                            // The holders are reset on the main thread, just as
                                            // Stop resets them, so the button returns to Start.
                                            pingJobState.value = null
                                        }
                                    }
                                }
                            }
                        }
                        }, modifier = Modifier.height(56.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = if (isRunningState.value) Color(0xFFEF4444) else Color(0xFF62C6FF), contentColor = Color.Black)) { 
                        // The label, icon and container colour all follow the same running flag,
                        // so the button always shows the action the next click will take.
                        if (isRunningState.value) {
                            // These icons are decorative, so they get no content description. The
                            // text beside them labels the button.
                            Icon(Icons.Filled.Stop, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Stop", fontWeight = FontWeight.Bold) 
                        } else {
                            Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Start", fontWeight = FontWeight.Bold)
                        }
                     } 
            }
        }
    }
}
