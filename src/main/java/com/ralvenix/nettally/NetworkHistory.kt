/*
 * Keeps a capped local timeline of Wi-Fi connection snapshots in a JSON file and shows it as
 * readable change summaries in Compose. WifiSnapshot.toHistoryEntry turns a snapshot into an
 * entry. NetworkHistoryStore.append then compares that entry with the newest saved one through
 * shouldRecordHistory, and writes it only if something material changed or the checkpoint interval
 * has passed. The store returns entries newest first. Both the summary card and the history screen
 * pair each entry with the older one after it and pass the pair to describeNetworkChanges.
 * Clearing deletes the file and resets the screen's list.
 */
package com.ralvenix.nettally

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * A null numeric field means the value could not be parsed from the snapshot text. accessPointHash
 * holds a truncated digest of the BSSID, or "unknown", and never the raw address.
 */
data class NetworkHistoryEntry(
    val recordedAt: Long,
    val ssid: String,
    val connectionLabel: String,
    val signalPercent: Int?,
    val linkSpeedMbps: Int?,
    val frequencyMhz: Int?,
    val security: String,
    val accessPointHash: String,
    val deviceCount: Int,
)

/**
 * Each call reads or rewrites the whole file and nothing is cached in memory, so separate
 * instances all see the same saved data.
 */
class NetworkHistoryStore(context: Context) {
    /**
     * The application context is used so the store keeps no reference to the calling activity.
     */
    private val file = File(context.applicationContext.filesDir, "network-history.json")

    /**
     * Returns an empty list when the file is missing or any part of it fails to parse, because
     * runCatching wraps the whole read. That includes a numeric field whose value getInt rejects.
     */
    fun load(): List<NetworkHistoryEntry> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val array = JSONArray(file.readText())
            // Stored oldest first; returned newest first.
            (array.length() - 1 downTo 0).map { index ->
                array.getJSONObject(index).toHistoryEntry()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the list after the call, newest first, so callers can update UI state without
     * reloading. A file that fails to parse loads as empty, so the next append rewrites it with
     * only the new entry.
     */
    fun append(entry: NetworkHistoryEntry): List<NetworkHistoryEntry> {
        val existing = load()
        // Only the newest saved entry is compared. When the new entry is skipped, the file is left
        // untouched.
        if (!shouldRecordHistory(existing.firstOrNull(), entry)) return existing
        // Prepending and then taking from the front keeps the newest entries. Once the cap is
        // reached, each recorded entry pushes the oldest one out.
        val updated = (listOf(entry) + existing).take(HISTORY_MAX_ENTRIES)
        val array = JSONArray().apply {
            // Entries are written oldest first, which matches the reversal done in load.
            updated.asReversed().forEach { put(it.toJson()) }
        }
        file.writeText(array.toString())
        return updated
    }

    fun clear() {
        if (file.exists()) file.delete()
    }

    /**
     * Nullable numbers go through putNullable, so they are stored as an explicit JSON null rather
     * than left out. optIntOrNull reads that null back as null.
     */
    private fun NetworkHistoryEntry.toJson(): JSONObject =
        JSONObject()
            .put("recordedAt", recordedAt)
            .put("ssid", ssid)
            .put("connectionLabel", connectionLabel)
            .putNullable("signalPercent", signalPercent)
            .putNullable("linkSpeedMbps", linkSpeedMbps)
            .putNullable("frequencyMhz", frequencyMhz)
            .put("security", security)
            .put("accessPointHash", accessPointHash)
            .put("deviceCount", deviceCount)

    /**
     * Missing or blank strings fall back to fixed placeholder text. A missing recordedAt or
     * deviceCount becomes 0 through optLong and optInt.
     */
    private fun JSONObject.toHistoryEntry(): NetworkHistoryEntry =
        NetworkHistoryEntry(
            recordedAt = optLong("recordedAt"),
            ssid = optString("ssid").ifBlank { "Unknown network" },
            connectionLabel = optString("connectionLabel").ifBlank { "Connection" },
            signalPercent = optIntOrNull("signalPercent"),
            linkSpeedMbps = optIntOrNull("linkSpeedMbps"),
            frequencyMhz = optIntOrNull("frequencyMhz"),
            security = optString("security").ifBlank { "Security hidden by Android" },
            accessPointHash = optString("accessPointHash").ifBlank { "unknown" },
            deviceCount = optInt("deviceCount"),
        )

    private companion object {
        const val HISTORY_MAX_ENTRIES = 240
    }
}

/**
 * Thirty minutes in milliseconds. An unchanged connection is still recorded once this much time
 * has passed since the newest saved entry.
 */
private const val CHECKPOINT_INTERVAL_MS = 30 * 60 * 1000L

/**
 * Stamps the entry with the current wall-clock time. Signal text such as "72%" becomes 72, and
 * frequency text such as "5180 MHz" becomes 5180. linkSpeed is parsed as it stands, so any text
 * that is not a bare integer yields null.
 */
fun WifiSnapshot.toHistoryEntry(deviceCount: Int): NetworkHistoryEntry =
    NetworkHistoryEntry(
        recordedAt = System.currentTimeMillis(),
        ssid = ssid,
        connectionLabel = connectionLabel,
        signalPercent = signalPercent.removeSuffix("%").toIntOrNull(),
        linkSpeedMbps = linkSpeed.toIntOrNull(),
        frequencyMhz = frequency.removeSuffix(" MHz").toIntOrNull(),
        security = security,
        accessPointHash = hashAccessPoint(bssid),
        deviceCount = deviceCount,
    )

/**
 * Signal percent and link speed are not part of the material check, so changes in them alone are
 * saved only at checkpoints. For example, the same network and device count recorded 29 minutes
 * after the previous entry gives false, while 30 minutes gives true.
 */
fun shouldRecordHistory(
    previous: NetworkHistoryEntry?,
    current: NetworkHistoryEntry,
): Boolean {
    // The first entry is always recorded, so there is a baseline to compare against.
    if (previous == null) return true
    val materiallyChanged =
        previous.ssid != current.ssid ||
        previous.connectionLabel != current.connectionLabel ||
        previous.accessPointHash != current.accessPointHash ||
        previous.security != current.security ||
        previous.frequencyMhz != current.frequencyMhz ||
        previous.deviceCount != current.deviceCount
    if (materiallyChanged) return true
    return current.recordedAt - previous.recordedAt >= CHECKPOINT_INTERVAL_MS
}

/**
 * Produces one sentence per difference, in a fixed order, or a single stable-checkpoint line when
 * none apply. previous is the older neighbouring entry, and null marks the oldest one.
 */
fun describeNetworkChanges(current: NetworkHistoryEntry, previous: NetworkHistoryEntry?): List<String> {
    if (previous == null) return listOf("Baseline captured for ${current.ssid}.")
    val changes = buildList {
        if (previous.connectionLabel != current.connectionLabel) {
            add("Connection changed from ${previous.connectionLabel.lowercase()} to ${current.connectionLabel.lowercase()}.")
        }
        if (previous.ssid != current.ssid) {
            add("Network changed from ${previous.ssid} to ${current.ssid}.")
        }
        // An access-point change is reported only when the SSID stays the same, because a
        // different SSID is already covered by the network line above.
        if (previous.ssid == current.ssid && previous.accessPointHash != current.accessPointHash) {
            add("The phone moved to a different access point on ${current.ssid}.")
        }
        // Skipped when either side is null. For example, a signal going from 60 to 72 gives
        // "Signal improved by 12 points."
        describeNumberChange("Signal", previous.signalPercent, current.signalPercent, "points")?.let(::add)
        describeNumberChange("Link speed", previous.linkSpeedMbps, current.linkSpeedMbps, "Mbps")?.let(::add)
        // A frequency that became null is not reported here, although it still counts as a
        // material change in shouldRecordHistory.
        if (previous.frequencyMhz != current.frequencyMhz && current.frequencyMhz != null) {
            add("Wi-Fi frequency changed to ${current.frequencyMhz} MHz.")
        }
        if (previous.security != current.security) {
            add("Security changed from ${previous.security} to ${current.security}.")
        }
        // For example, 5 devices followed by 3 gives a delta of -2 and "Discovered devices
        // decreased by 2."
        val deviceDelta = current.deviceCount - previous.deviceCount
        if (deviceDelta != 0) {
            val direction = if (deviceDelta > 0) "increased" else "decreased"
            add("Discovered devices $direction by ${abs(deviceDelta)}.")
        }
    }
    return changes.ifEmpty { listOf("Stable checkpoint; no material network change detected.") }
}

@Composable
fun NetworkChangeSummaryCard(
    entries: List<NetworkHistoryEntry>,
    compact: Boolean = false,
    onOpenHistory: () -> Unit,
) {
    // entries must be newest first, as load returns them. Index 0 is the latest entry and index 1
    // is what it is compared against, so a single entry yields the baseline line.
    val latest = entries.firstOrNull()
    val changes = latest?.let { describeNetworkChanges(it, entries.getOrNull(1)) }.orEmpty()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        onClick = onOpenHistory,
    ) {
        Column(
            modifier = Modifier.padding(if (compact) 14.dp else 18.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("What changed?", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${entries.size} saved",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (latest == null) {
                Text(
                    "History starts when NetTally can read the current Wi-Fi connection.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Compact mode shows only the first change line; otherwise up to three are shown,
                // in the order describeNetworkChanges emits them.
                changes.take(if (compact) 1 else 3).forEach { change ->
                    Text(
                        "• $change",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                if (!compact) {
                    Text(
                        "Tap to view the complete local timeline.",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

@Composable
fun NetworkHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store for the life of this composition. entries is loaded once when the
    // screen enters composition and is not refreshed by appends made elsewhere while it is shown.
    val store = remember { NetworkHistoryStore(context) }
    var entries by remember { mutableStateOf(store.load()) }
    var showClearConfirmation by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f), MaterialTheme.colorScheme.background),
                ),
            )
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Change history", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary)
                    Text("Device count, signal, speed, frequency, security, network and access-point changes.", textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.84f))
                    OutlinedButton(onClick = onBack, shape = RoundedCornerShape(22.dp)) { Text("Back to status") }
                }
            }
        }

        if (entries.isEmpty()) {
            item {
                Text("No history has been captured yet. NetTally records changes while Wi-Fi is connected and permission is granted.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Each card is compared with the entry at the next index, which is the older one. The
            // last card has no previous entry, so it shows the baseline line. Items are keyed by
            // their timestamp.
            itemsIndexed(entries, key = { _, entry -> entry.recordedAt }) { index, entry ->
                HistoryEntryCard(entry = entry, previous = entries.getOrNull(index + 1))
            }

            item {
                OutlinedButton(
                    onClick = { showClearConfirmation = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                ) { Text("Clear saved history") }
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    if (showClearConfirmation) {
        // Confirming deletes the file and then empties the in-memory list, so the screen clears
        // without a reload.
        AlertDialog(
            onDismissRequest = { showClearConfirmation = false },
            title = { Text("Clear saved history?") },
            text = { Text("This removes only the local change timeline stored on this device. It does not affect scanner reports.") },
            confirmButton = {
                TextButton(onClick = {
                    store.clear()
                    entries = emptyList()
                    showClearConfirmation = false
                }) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmation = false }) { Text("Cancel") }
            },
        )
    }
}

@Composable
private fun HistoryEntryCard(
    entry: NetworkHistoryEntry,
    previous: NetworkHistoryEntry?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(entry.ssid, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(historyTime(entry.recordedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Text(
                listOf(
                    entry.signalPercent?.let { "$it% signal" },
                    entry.linkSpeedMbps?.let { "$it Mbps" },
                    entry.frequencyMhz?.let { "$it MHz" },
                    "${entry.deviceCount} devices",
                ).filterNotNull().joinToString(" · "),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
            )
            // Unlike the summary card, every change line is shown here.
            describeNetworkChanges(entry, previous).forEach { change ->
                Text("• $change", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

/**
 * An absent key and an explicit JSON null both map to null. Any other value that is not an integer
 * makes getInt throw.
 */
private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name) && !isNull(name)) getInt(name) else null

private fun JSONObject.putNullable(name: String, value: Int?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * Returns 12 lowercase hex characters taken from the first six bytes of a SHA-256 digest of the
 * lowercased BSSID, so letter case does not change the result. Blank or "Unknown" input maps to
 * "unknown", the same placeholder that load uses.
 */
private fun hashAccessPoint(bssid: String): String {
    if (bssid.isBlank() || bssid.equals("Unknown", ignoreCase = true)) return "unknown"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(bssid.lowercase(Locale.US).toByteArray())
    return digest.take(6).joinToString("") { "%02x".format(it) }
}

private fun describeNumberChange(label: String, previous: Int?, current: Int?, unit: String): String? {
    // Returns null when either value is missing or they are equal, so the caller adds no line.
    if (previous == null || current == null || previous == current) return null
    val delta = current - previous
    // Any decrease reads as "dropped", for link speed as well as for signal.
    val direction = if (delta > 0) "improved" else "dropped"
    return "$label $direction by ${abs(delta)} $unit."
}

/**
 * Locale and time zone are read once, when this top-level value is initialised, so later system
 * changes do not show until the process restarts.
 */
private val HISTORY_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, h:mm a").withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())

private fun historyTime(recordedAt: Long): String =
    HISTORY_TIME_FORMATTER.format(Instant.ofEpochMilli(recordedAt))
