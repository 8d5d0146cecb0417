/*
 * Runs on-device network diagnostics and shows the results, plus a history of saved results, in
 * Compose screens. Traceroute launches the system ping with a rising TTL. The web timing test
 * separately times DNS, TCP, TLS and an HTTP request. Each test screen launches its work on a
 * remembered coroutine scope and streams progress into Compose state; on completion or
 * cancellation it builds a DiagnosticTestResult tagged with the current transport and Wi-Fi name
 * and passes it to DiagnosticTestHistoryStore.record. The history screen reads the store once with
 * load and empties it with clear, while blocking work runs on Dispatchers.IO and leaving a test
 * screen cancels its running job, which still records a canceled result.
 */
package com.ralvenix.nettally

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upper bound on response bytes counted by measureWebQuality; the loop stops once the running
 * total reaches it, so the count can pass it by less than one 16 KB buffer, at most 10,016,383.
 */
private const val MAX_WEB_DOWNLOAD_BYTES = 10_000_000L
/**
 * The zone is read once when this file's top-level values are initialized, so times render in
 * whatever zone was the default then; the pattern gives an abbreviated month, the day, and a
 * 12-hour clock with an AM/PM marker.
 */
private val DIAGNOSTIC_TIME_FORMATTER =
    DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault())

/**
 * Prepends the new result, sorts newest first by recordedAt, and keeps the first maximum entries.
 * Because sortedByDescending is stable, a new result whose timestamp ties an existing one stays
 * ahead of it. Example: three existing entries, maximum 3 and a newer result give the new one plus
 * the two newest old ones. Duplicates are not merged, and a negative maximum makes take throw
 * IllegalArgumentException.
 */
fun boundedDiagnosticHistory(
    existing: List<DiagnosticTestResult>,
    result: DiagnosticTestResult,
    maximum: Int = DiagnosticTestHistoryStore.MAX_ENTRIES,
): List<DiagnosticTestResult> =
    (listOf(result) + existing)
        .sortedByDescending { it.recordedAt }
        .take(maximum)

/**
 * Describes the active network as a transport label plus, only on Wi-Fi, a network name; when
 * capabilities are null the label is "Unknown".
 */
fun Context.captureDiagnosticNetworkContext(): DiagnosticNetworkContext {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
    // Checks run in this order, so when several transports are reported the first match wins;
    // "VPN" appears only when none of Wi-Fi, cellular or Ethernet is present.
    val transport = when {
        capabilities == null -> "Unknown"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Unknown"
    }
    val name = if (transport == "Wi-Fi") {
        // Any exception from the Wi-Fi lookup becomes null instead of failing the capture.
        // Surrounding quotes are stripped, and blank or "<unknown ssid>" values are dropped, so
        // name stays null when the SSID is unavailable.
        runCatching {
            @Suppress("DEPRECATION")
            ((applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo
                .ssid
                ?.removeSurrounding("\"")
                ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" })
        }.getOrNull()
    } else {
        null
    }
    return DiagnosticNetworkContext(transport, name)
}

@Composable
fun DiagnosticTestHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { DiagnosticTestHistoryStore(context) }
    // Loaded once when the screen enters composition; after that the list changes only through the
    // clear action below.
    var results by remember { mutableStateOf(store.load()) }
    var confirmClear by remember { mutableStateOf(false) }

    DiagnosticLazyScreen {
        item {
            DiagnosticHeader(
                title = "Results & History",
                subtitle = "Saved locally on this device.",
                onBack = onBack,
            )
        }
        if (results.isEmpty()) {
            item {
                DiagnosticCard {
                    Text("No saved results yet", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Run DNS Quality, Traceroute, or Web Quality Test to save a summary here.")
                    Text("Completed results stay on this device until you clear them.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            // The key combines type and recording time so Compose can keep each card's identity as
            // the list changes.
            items(results, key = { "${it.type}-${it.recordedAt}" }) { DiagnosticResultCard(it) }
            item {
                OutlinedButton(onClick = { confirmClear = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Clear test history")
                }
            }
        }
        item { DiagnosticDisclaimer() }
    }

    // Confirming empties the store first and then local state, so the list switches to the
    // empty-state card without reloading.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    store.clear()
                    results = emptyList()
                    confirmClear = false
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
            title = { Text("Clear test history?") },
            text = { Text("Saved DNS, traceroute, and web quality results will be removed.") },
        )
    }
}

@Composable
private fun DiagnosticResultCard(result: DiagnosticTestResult) {
    DiagnosticCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(result.type.label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(result.target, color = Color(0xFF62C6FF), fontSize = 13.sp)
            }
            Text(
                diagnosticTime(result.recordedAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Text(result.summary, fontWeight = FontWeight.SemiBold)
        // Metrics render in the map's iteration order, one label-value row each.
        result.metrics.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, fontWeight = FontWeight.Medium)
            }
        }
        // listOfNotNull drops a null network name, so a cellular result shows just "Cellular"
        // while a Wi-Fi result shows the transport and name joined by " · ".
        Text(
            listOfNotNull(result.network.transport, result.network.networkName).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

@Composable
fun TracerouteScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { DiagnosticTestHistoryStore(context) }
    // Observable list filled from runTraceroute's callback, so cards appear as each TTL completes.
    val hops = remember { mutableStateListOf<TraceHop>() }
    var target by remember { mutableStateOf("8.8.8.8") }
    var running by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the running coroutine so Stop and disposal can cancel it; the finally block resets it
    // to null.
    var job by remember { mutableStateOf<Job?>(null) }

    // Cancels any running trace when the screen leaves composition, which leads into the
    // canceled-result path below.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }

    DiagnosticLazyScreen {
        item {
            DiagnosticHeader("Traceroute", "Runs a standard Android ping with increasing TTL; it does not use root privileges.", onBack)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Edits are ignored while running, and the field is disabled then as well.
                OutlinedTextField(
                    value = target,
                    onValueChange = { if (!running) target = it },
                    label = { Text("IP address or hostname") },
                    singleLine = true,
                    enabled = !running,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    enabled = !running && target.trim().isNotBlank(),
                    onClick = {
                        val trimmed = target.trim()
                        job = scope.launch {
                            // State is reset inside the coroutine, so a new run starts with no
                            // hops and no stale error.
                            running = true
                            error = null
                            hops.clear()
                            try {
                                val reached = runTraceroute(trimmed) { hop -> hops.add(hop) }
                                val status = if (reached) DiagnosticTestStatus.SUCCESS else DiagnosticTestStatus.WARNING
                                // hops.size counts every TTL probed, timed-out hops included; a
                                // destination answering at TTL 9 gives "Destination reached in 9
                                // hops."
                                val summary = if (reached) "Destination reached in ${hops.size} hops."
                                    else "Stopped after ${hops.size} hops; some routers may hide replies."
                                store.record(
                                    DiagnosticTestResult(
                                        DiagnosticTestType.TRACEROUTE, trimmed, status, summary,
                                        mapOf("Hops" to hops.size.toString(), "Destination reached" to if (reached) "Yes" else "No"),
                                        context.captureDiagnosticNetworkContext(),
                                    ),
                                )
                            } catch (cancellation: CancellationException) {
                                // The coroutine is already canceled here, so recording runs under
                                // NonCancellable so that any suspension inside it is not cut
                                // short; rethrowing afterwards lets the cancellation complete
                                // normally.
                                withContext(NonCancellable) {
                                    store.record(
                                        DiagnosticTestResult(
                                            DiagnosticTestType.TRACEROUTE,
                                            trimmed,
                                            DiagnosticTestStatus.CANCELED,
                                            "Canceled after ${hops.size} hops.",
                                            mapOf("Hops" to hops.size.toString(), "Destination reached" to "No"),
                                            context.captureDiagnosticNetworkContext(),
                                        ),
                                    )
                                }
                                throw cancellation
                            } catch (failure: Exception) {
                                // Other failures, such as an UnknownHostException from resolving
                                // the target, are shown as text and not recorded.
                                error = failure.message ?: "Unable to run traceroute."
                            } finally {
                                // finally runs on success, failure and cancellation, so the button
                                // unlocks in each case.
                                running = false
                                job = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Rounded.Route, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (running) "Running…" else "Run traceroute")
                }
                if (running) {
                    // Cancels the job; the coroutine then records a canceled result with the hops
                    // found so far.
                    OutlinedButton({ job?.cancel() }, Modifier.fillMaxWidth()) { Text("Stop") }
                }
            }
        }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) } }
        // The spinner shows only until the first hop arrives; after that the hop cards show
        // progress.
        if (running && hops.isEmpty()) {
            item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() } }
        }
        // Hop numbers are TTL values, unique within a run because hops is cleared at the start.
        items(hops, key = { it.number }) { TraceHopCard(it) }
        item { DiagnosticDisclaimer() }
    }
}

@Composable
private fun TraceHopCard(hop: TraceHop) {
    DiagnosticCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF62C6FF).copy(alpha = 0.16f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(hop.number.toString(), color = Color(0xFF62C6FF), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // A null address means no responder was parsed from ping's output for that TTL.
                Text(hop.address ?: "No response", fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
                Text(
                    if (hop.address == null) "Timed out" else "Network hop",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Formatted with the US locale to one decimal, so 12.34 becomes "12.3 ms"; a null
            // latency shows a dash.
            Text(hop.latencyMs?.let { "%.1f ms".format(Locale.US, it) } ?: "—", fontWeight = FontWeight.Bold)
        }
    }
}

// Sends one ping per TTL value; each reply or "time to live exceeded" message reveals the next hop.
suspend fun runTraceroute(target: String, maximumHops: Int = 20, onHop: (TraceHop) -> Unit): Boolean =
    withContext(Dispatchers.IO) {
        // Resolves a hostname once, so every probe targets the same numeric address.
        val resolvedTarget = InetAddress.getByName(target).hostAddress ?: target
        var destinationReached = false
        for (ttl in 1..maximumHops) {
            // Cancellation is checked only between probes, so Stop takes effect after the current
            // ping process finishes.
            ensureActive()
            val started = System.nanoTime()
            // -c 1 sends one packet, -W 1 waits up to one second for a reply, and -t sets this
            // probe's TTL; stderr is merged so error text is parsed along with normal output.
            val process = ProcessBuilder(
                "/system/bin/ping", "-c", "1", "-W", "1", "-t", ttl.toString(), resolvedTarget,
            )
                .redirectErrorStream(true)
                .start()
            // Reads until the process closes its output, then waitFor reaps it; the exit code is
            // not checked, so the outcome is judged only from the text.
            val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
            process.waitFor()
            // Uses ping's reported time, so "time=23.4 ms" gives 23.4 and "time<1" gives 1. If
            // only a "Time to live exceeded" message appears, it falls back to wall time since
            // started, which includes process startup; otherwise latency is null.
            val latency = Regex("time[=<]([0-9.]+)", RegexOption.IGNORE_CASE).find(output)
                ?.groupValues?.getOrNull(1)?.toDoubleOrNull()
                ?: if (output.contains("Time to live exceeded", ignoreCase = true))
                    (System.nanoTime() - started) / 1_000_000.0
                else
                    null
            val responder = Regex("(?:From|from|bytes from)\\s+([0-9a-fA-F:.]+)").find(output)
                ?.groupValues?.getOrNull(1)?.trimEnd(':')
            // Counts as reached only when output contains "bytes from" and names the target,
            // either as the parsed responder or anywhere in the text; a "From ... Time to live
            // exceeded" line alone does not qualify.
            val reached = output.contains("bytes from", ignoreCase = true) &&
                (responder == resolvedTarget || output.contains(resolvedTarget))
            // onHop runs on the IO dispatcher for every TTL, including those with no responder,
            // before the reached check.
            onHop(
                TraceHop(
                    ttl,
                    responder,
                    latency,
                ),
            )
            if (reached) {
                destinationReached = true
                break
            }
        }
        // False when all maximumHops probes (20 by default) finish without reaching the target.
        destinationReached
    }

@Composable
fun WebQualityScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { DiagnosticTestHistoryStore(context) }
    var address by remember { mutableStateOf("https://www.google.com") }
    var running by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<WebQualityResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }

    // Cancels an in-flight test when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }

    DiagnosticLazyScreen {
        item { DiagnosticHeader("Web Quality Test", "Measures DNS, TCP connection, HTTPS handshake, and response timing.", onBack) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = address,
                    onValueChange = { if (!running) address = it },
                    label = { Text("Website address") },
                    singleLine = true,
                    enabled = !running,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    enabled = !running && address.trim().isNotBlank(),
                    onClick = {
                        val target = address.trim()
                        job = scope.launch {
                            // Clearing result hides the previous run's banner and breakdown while
                            // the new test runs.
                            running = true
                            error = null
                            result = null
                            try {
                                val measured = measureWebQuality(target)
                                result = measured
                                // Status is SUCCESS for codes 200 through 399, so 204 succeeds
                                // while 404 or 500 gives WARNING. The stored target is the
                                // sanitized URL, falling back to the raw input if that is blank.
                                store.record(
                                    DiagnosticTestResult(
                                        DiagnosticTestType.WEB,
                                        sanitizedWebHistoryTarget(target).ifBlank { target },
                                        if (measured.responseCode in 200..399) DiagnosticTestStatus.SUCCESS else DiagnosticTestStatus.WARNING,
                                        "HTTP ${measured.responseCode} in ${measured.totalMs} ms.",
                                        mapOf(
                                            "DNS" to "${measured.dnsMs} ms",
                                            "TCP" to "${measured.tcpMs} ms",
                                            "TLS" to (measured.tlsHandshakeMs?.let { "$it ms" } ?: "Not used"),
                                            "TTFB" to "${measured.timeToFirstByteMs} ms",
                                            "Downloaded" to formatBytes(measured.bytesDownloaded),
                                        ),
                                        context.captureDiagnosticNetworkContext(),
                                    ),
                                )
                            } catch (cancellation: CancellationException) {
                                // Same NonCancellable pattern as traceroute; this record keeps the
                                // raw trimmed input as its target and marks the three network
                                // stages not complete.
                                withContext(NonCancellable) {
                                    store.record(
                                        DiagnosticTestResult(
                                            DiagnosticTestType.WEB,
                                            target,
                                            DiagnosticTestStatus.CANCELED,
                                            "Canceled before completion.",
                                            mapOf("DNS" to "Not complete", "TCP" to "Not complete", "TLS" to "Not complete"),
                                            context.captureDiagnosticNetworkContext(),
                                        ),
                                    )
                                }
                                throw cancellation
                            } catch (failure: Exception) {
                                // Validation and network errors from measureWebQuality, such as an
                                // unsupported scheme or an unresolvable host, surface here as
                                // their messages.
                                error = failure.message ?: "Unable to test the website."
                            } finally {
                                running = false
                                job = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Rounded.Speed, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (running) "Testing…" else "Run web quality test")
                }
                if (running) {
                    OutlinedButton({ job?.cancel() }, Modifier.fillMaxWidth()) { Text("Stop") }
                }
            }
        }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) } }
        result?.let { measured ->
            item {
                // Thresholds on totalMs: up to 800 ms is excellent, up to 2,000 ms usable,
                // anything above slow; 1,500 ms shows "Usable response time".
                when {
                    measured.totalMs <= 800 -> ScoreBanner("Excellent web quality", DiagnosticGood)
                    measured.totalMs <= 2_000 -> ScoreBanner("Usable response time", DiagnosticFair)
                    else -> ScoreBanner("Slow website response", Color(0xFFF59E0B))
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DiagnosticMetric("HTTP status", measured.responseCode.toString(), Icons.Rounded.Language, Modifier.weight(1f))
                    DiagnosticMetric("Total", "${measured.totalMs} ms", Icons.Rounded.Speed, Modifier.weight(1f))
                }
            }
            item {
                DiagnosticCard {
                    Text("Timing breakdown", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    DiagnosticValueRow("DNS lookup", "${measured.dnsMs} ms")
                    DiagnosticValueRow("TCP connection", "${measured.tcpMs} ms")
                    // A null TLS time means the URL was plain HTTP, so no handshake was measured.
                    DiagnosticValueRow("TLS handshake", measured.tlsHandshakeMs?.let { "$it ms" } ?: "Not used")
                    DiagnosticValueRow("Time to first byte", "${measured.timeToFirstByteMs} ms")
                    DiagnosticValueRow("Downloaded", formatBytes(measured.bytesDownloaded))
                }
            }
        }
        item { DiagnosticDisclaimer() }
    }
}

/**
 * Times each stage on its own connection: the DNS lookup, a bare TCP connect, a separate connect
 * plus TLS handshake for HTTPS, then a full HTTP request through HttpURLConnection. Bad input,
 * resolution failures and connection failures propagate as exceptions.
 */
suspend fun measureWebQuality(address: String): WebQualityResult = withContext(Dispatchers.IO) {
    val normalized = if ("://" in address) address else "https://$address"
    val url = URL(normalized)
    // URL accepts other schemes such as file, so this check limits the test to HTTP and HTTPS.
    require(url.protocol == "https" || url.protocol == "http") { "Only HTTP and HTTPS URLs are supported." }
    val host = url.host.ifBlank { error("Enter a valid website URL.") }
    // URL.port is -1 when none is written, so the scheme default fills in: 443 for HTTPS, 80 for
    // HTTP.
    val port = url.port.takeIf { it > 0 } ?: if (url.protocol == "https") 443 else 80

    var stageStart = System.nanoTime()
    // Only the lookup is timed; the first returned address is used for the TCP and TLS stages.
    val addresses = InetAddress.getAllByName(host)
    val dnsMs = elapsedMs(stageStart)
    val remote = addresses.firstOrNull() ?: error("The website did not resolve to an address.")

    stageStart = System.nanoTime()
    // Connects with a 5-second timeout and closes the socket at once, so this stage times only
    // connection setup.
    Socket().use { it.connect(InetSocketAddress(remote, port), 5_000) }
    val tcpMs = elapsedMs(stageStart)

    val tlsMs = if (url.protocol == "https") {
        // The timer starts before the second socket connects, so this stage spans a TCP connect
        // plus the TLS handshake.
        stageStart = System.nanoTime()
        Socket().use { plain ->
            plain.connect(InetSocketAddress(remote, port), 5_000)
            // Layers TLS over the connected socket, passing host so the certificate can be checked
            // against it; autoClose true means closing the TLS socket also closes plain.
            val secure = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(plain, host, port, true) as SSLSocket
            secure.use {
                // The 5-second read timeout keeps a stalled handshake from blocking indefinitely.
                it.soTimeout = 5_000
                val parameters = it.sslParameters
                // HTTPS endpoint identification makes the handshake check the certificate against
                // the host name, so a mismatch throws instead of completing.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                it.startHandshake()
            }
        }
        elapsedMs(stageStart)
    } else {
        null
    }

    // The request is timed from here, independently of the probes above, whose raw sockets are
    // already closed.
    val requestStart = System.nanoTime()
    val connection = (url.openConnection() as HttpURLConnection).apply {
        // instanceFollowRedirects lets the connection follow redirects, so the reported code can
        // come from a redirected response.
        instanceFollowRedirects = true
        connectTimeout = 7_000
        readTimeout = 10_000
        setRequestProperty("User-Agent", "NetTally/1.0 Web Quality Test")
    }
    try {
        // Reading responseCode sends the request and waits for the status line, so connect and
        // read timeouts surface here as exceptions.
        val code = connection.responseCode
        // Error bodies come from errorStream, which can be null; in that case the byte count is 0.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        // Set once headers have arrived; this is the time to first byte when there is no body
        // stream, and it is replaced after the first body read otherwise.
        var firstByteMs = elapsedMs(requestStart)
        val bytes = stream?.use { input ->
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            // The first read is timed on its own; on an empty body it returns -1, which adds
            // nothing, and the loop's next read ends it.
            val first = input.read(buffer)
            firstByteMs = elapsedMs(requestStart)
            if (first > 0) total += first
            // Keep reading until the body ends or the download cap is reached.
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                // A 12 MB body, for instance, stops just past 10,000,000 bytes, so large downloads
                // neither run long nor count in full.
                if (total >= MAX_WEB_DOWNLOAD_BYTES) break
                // Checks for cancellation after each buffer, so Stop ends a long download mid-body
                // with CancellationException.
                ensureActive()
            }
            total
        } ?: 0L
        // The final time argument measures from request start to the end of body reading,
        // excluding the DNS, TCP and TLS probes.
        WebQualityResult(
            code,
            dnsMs,
            tcpMs,
            tlsMs,
            firstByteMs,
            elapsedMs(requestStart),
            bytes,
        )
    } finally {
        // Runs even when reading throws, releasing the connection.
        connection.disconnect()
    }
}

internal fun sanitizedWebHistoryTarget(address: String): String {
    val url = URL(if ("://" in address) address else "https://$address")
    // The port appears only when written explicitly and different from the scheme's default.
    val port = url.port.takeIf { it > 0 && it != url.defaultPort }?.let { ":$it" }.orEmpty()
    return "${url.protocol}://${url.host}$port${url.path.orEmpty()}"
}

/**
 * Integer division truncates, so 1,999,999 ns gives 1 ms; a negative difference clamps to 0.
 */
private fun elapsedMs(startNanos: Long): Long =
    ((System.nanoTime() - startNanos) / 1_000_000L).coerceAtLeast(0)

/**
 * Uses binary units: 1,536 bytes gives "1.5 KB", 1,048,576 gives "1.0 MB", and 1,023 gives "1023
 * B".
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f KB".format(Locale.US, bytes / 1_024.0)
    else -> "$bytes B"
}

/**
 * Shared scrolling container for the three screens, with horizontal padding and 14 dp gaps between
 * items.
 */
@Composable
internal fun DiagnosticLazyScreen(content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/**
 * Title, subtitle and a back row; onBack is the header's only action.
 */
@Composable
internal fun DiagnosticHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Rounded.ArrowBack, "Back to Diagnose") }
            Text("Back to Diagnose", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Full-width rounded card whose Column spaces children by 10 dp; used by the history, hop and
 * timing cards.
 */
@Composable
internal fun DiagnosticCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * Compact tile for one headline value; the caller's modifier sets its width, such as weight(1f) to
 * split a row evenly.
 */
@Composable
private fun DiagnosticMetric(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, tint = Color(0xFF62C6FF))
            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Renders an epoch-millisecond timestamp with the shared formatter.
 */
private fun diagnosticTime(millis: Long): String =
    DIAGNOSTIC_TIME_FORMATTER.format(Instant.ofEpochMilli(millis))

/**
 * Banner colors for the two faster web-quality bands; the slow band uses an inline color.
 */
private val DiagnosticGood = Color(0xFF10B981)
private val DiagnosticFair = Color(0xFFFBBF24)

/**
 * Full-width colored card with black text for the web-quality verdict.
 */
@Composable
private fun ScoreBanner(text: String, color: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = Color.Black),
    ) {
        Text(text, modifier = Modifier.padding(16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Label on the left, value on the right, matching the metric rows in history cards.
 */
@Composable
internal fun DiagnosticValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/**
 * Footer shown at the end of each screen's list.
 */
@Composable
private fun DiagnosticDisclaimer() {
    Text(
        "Results are estimates measured from this device.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
