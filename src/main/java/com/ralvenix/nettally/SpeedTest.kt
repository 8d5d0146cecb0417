/*
 * Measures ping, download speed and upload speed against a configurable HTTP server, and shows and
 * records the result. measureSpeed runs on the IO dispatcher and takes the median of five empty
 * downloads as the ping. It then makes one large download and one large upload through transfer,
 * which reports running Mbps back onto the main thread. SpeedTestScreen starts a run, derives its
 * running state from the phase text, and records a history entry only when a run succeeds. A
 * shared phase holder and Mbps holder link the measurement to the gauge while a run is in
 * progress.
 */
package com.ralvenix.nettally

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 25,000,000 bytes is 200 megabits. At 100 Mbps, the download takes about 2 seconds.
 */
private const val SPEED_TEST_DOWNLOAD_BYTES = 25_000_000
/**
 * 10,000,000 bytes is 80 megabits, sent as a POST body of exactly this length.
 */
private const val SPEED_TEST_UPLOAD_BYTES = 10_000_000

/** Ping in ms, download and upload in Mbps. */
data class SpeedTestResult(val pingMs: Double, val downloadMbps: Double, val uploadMbps: Double)

/**
 * Measures against a speed-test server: ping is the median of five empty downloads, then one
 * download and one upload of fixed size. Phase and current Mbps are posted on the main thread
 * while the transfers run.
 */
suspend fun measureSpeed(baseUrl: String, phase: MutableState<String>, currentMbps: MutableFloatState): SpeedTestResult =
    withContext(Dispatchers.IO) {
        /**
         * A trailing slash is removed, so joining "/__down" never produces a double slash.
         */
        val base = baseUrl.trim().trimEnd('/')
        /**
         * Moves each progress update onto the main thread before it writes the Compose state.
         */
        suspend fun post(name: String, mbps: Double) = withContext(Dispatchers.Main) {
            phase.value = name
            currentMbps.floatValue = mbps.toFloat()
        }
        post("Ping", 0.0)
        val pings = List(5) {
            val start = System.nanoTime()
            // Each timing covers the whole request with a zero-byte body, including opening the
            // connection.
            transfer(URL("$base/__down?bytes=0"), upload = 0) { }
            (System.nanoTime() - start) / 1_000_000.0
        }.sorted()
        post("Download", 0.0)
        val download = transfer(URL("$base/__down?bytes=$SPEED_TEST_DOWNLOAD_BYTES"), upload = 0) { post("Download", it) }
        post("Upload", 0.0)
        val upload = transfer(URL("$base/__up"), upload = SPEED_TEST_UPLOAD_BYTES) { post("Upload", it) }
        /**
         * The list is sorted, so index 5 / 2 = 2 is the third of five values, which is the median.
         * One slow first connection cannot skew the ping.
         */
        SpeedTestResult(pings[pings.size / 2], download, upload)
    }

/**
 * One GET (upload 0) or POST of upload bytes; returns the Mbps of the bytes moved, reporting the
 * running figure about every 200 ms.
 */
private suspend fun transfer(url: URL, upload: Int, onProgress: suspend (Double) -> Unit): Double {
    // Every call opens its own connection and closes it in the finally block.
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        val buffer = ByteArray(64 * 1024)
        val start = System.nanoTime()
        var lastReport = start
        var moved = 0L
        // Bits divided by microseconds gives megabits per second. For example, 25,000,000 bytes in
        // 2 s is 200,000,000 bits over 2,000,000 µs, or 100 Mbps. The elapsed time is clamped to
        // at least 1 ns, so there is never a division by zero.
        fun mbps() = moved * 8 / ((System.nanoTime() - start).coerceAtLeast(1) / 1_000.0)
        suspend fun count(bytes: Int) {
            moved += bytes
            // 200,000,000 ns is 200 ms, so progress is reported at most about five times a second.
            if (System.nanoTime() - lastReport > 200_000_000) {
                lastReport = System.nanoTime()
                onProgress(mbps())
            }
        }
        if (upload > 0) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // A fixed length lets the body stream out in chunks instead of being buffered whole
            // before sending.
            connection.setFixedLengthStreamingMode(upload)
            connection.outputStream.use { output ->
                while (moved < upload) {
                    // The last chunk is cut to fit the total. For 10,000,000 bytes, that is 152
                    // full chunks of 65,536 bytes followed by one chunk of 38,528 bytes.
                    val size = minOf(buffer.size.toLong(), upload - moved).toInt()
                    output.write(buffer, 0, size)
                    count(size)
                }
            }
        }
        // For a GET, reading the response code is what sends the request. For a POST, it waits
        // until the server has answered the upload.
        val code = connection.responseCode
        // error() throws IllegalStateException, which the screen's catch block turns into the
        // message it shows.
        if (code !in 200..299) error("Speed-test server answered HTTP $code.")
        connection.inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The reply to an upload is read to its end but not counted, so the upload figure
                // covers only the bytes sent. Its time still includes the wait for that reply.
                if (upload == 0) count(read)
            }
        }
        return mbps()
    } finally {
        connection.disconnect()
    }
}

/**
 * Owns the phase and current-Mbps holders that measureSpeed writes. The gauge follows the same
 * values through an animation.
 */
@Composable
fun SpeedTestScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { DiagnosticTestHistoryStore(context) }
    val phase = remember { mutableStateOf("Idle") }
    val currentMbps = remember { mutableFloatStateOf(0f) }
    // Eases the gauge between progress reports instead of letting it jump to each new figure.
    val animatedSpeed = animateFloatAsState(currentMbps.floatValue, label = "speed")
    val gauge = remember { SpeedGaugeContent(animatedSpeed, phase) }
    var result by remember { mutableStateOf<SpeedTestResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any phase other than Idle or Done, meaning Ping, Download or Upload, counts as running. The
    // button is disabled for that whole time.
    val running = phase.value != "Idle" && phase.value != "Done"

    DiagnosticLazyScreen {
        item { DiagnosticHeader("Speed Test", "Measures ping, download and upload against the speed-test server in Settings.", onBack) }
        item { Card(Modifier.fillMaxWidth().height(300.dp)) { gauge(this) } }
        item {
            Button(
                enabled = !running,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val server = AppPreferences(context).loadSpeedTestServer()
                    error = null
                    result = null
                    scope.launch {
                        try {
                            val measured = measureSpeed(server, phase, currentMbps)
                            result = measured
                            // Done ends the running state and leaves the current Mbps at the last
                            // upload figure.
                            phase.value = "Done"
                            val down = String.format(Locale.US, "%.1f", measured.downloadMbps)
                            val up = String.format(Locale.US, "%.1f", measured.uploadMbps)
                            // Only a successful run reaches this point, so every recorded speed
                            // result has success status.
                            store.record(
                                DiagnosticTestResult(
                                    DiagnosticTestType.SPEED,
                                    runCatching { URL(server).host }.getOrDefault(server),
                                    DiagnosticTestStatus.SUCCESS,
                                    "$down Mbps down · $up Mbps up",
                                    mapOf(
                                        "Ping" to String.format(Locale.US, "%.0f ms", measured.pingMs),
                                        "Download" to "$down Mbps",
                                        "Upload" to "$up Mbps",
                                    ),
                                    context.captureDiagnosticNetworkContext(),
                                ),
                            )
                        } catch (failure: Exception) {
                            // A failed run records nothing and returns the gauge to Idle.
                            error = failure.message ?: "Speed test failed."
                            // Reset to Idle so the button is enabled again and the gauge drops to
                            // zero.
                            phase.value = "Idle"
                            currentMbps.floatValue = 0f
                        }
                    }
                },
            ) { Text(if (running) "Testing…" else "Start") }
        }
        // Each message shows as its own list item. Both it and the result were cleared when the
        // run started, so only the latest run's outcome is shown.
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) } }
        result?.let { measured ->
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    SpeedFigure(Icons.Rounded.NetworkPing, "Ping", String.format(Locale.US, "%.0f ms", measured.pingMs))
                    SpeedFigure(Icons.Rounded.Download, "Download", String.format(Locale.US, "%.1f Mbps", measured.downloadMbps))
                    SpeedFigure(Icons.Rounded.Upload, "Upload", String.format(Locale.US, "%.1f Mbps", measured.uploadMbps))
                }
            }
        }
    }
}

/**
 * One icon, value and label stacked and centred. Three of these sit side by side in the results
 * row.
 */
@Composable
private fun SpeedFigure(icon: ImageVector, label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}
