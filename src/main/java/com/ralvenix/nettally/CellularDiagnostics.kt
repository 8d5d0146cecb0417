/*
 * Reads the device's cellular state into a snapshot and shows it on a Compose diagnostics screen.
 * The screen checks fine location permission, then polls readCellularSnapshot every four seconds
 * inside a LaunchedEffect. Each read replaces the remembered snapshot, or records an error message
 * and keeps the last good snapshot. readCellularSnapshot works on the default data subscription's
 * TelephonyManager. It turns each CellInfo into a CellularCell and each signal strength into
 * label/value metrics, then adds operator names, data state and the active network transport.
 * Small helpers turn the platform's UNAVAILABLE sentinel and blank strings into null, so missing
 * values are left out instead of shown.
 */
package com.ralvenix.nettally

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Shows one of three states: no telephony feature, permission missing, or live data. The live data
 * comes from a polling loop that restarts whenever the permission state or refreshKey changes.
 */
@Composable
fun CellularDiagnosticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the same array is used for the grant check and for every launcher request.
    val requiredPermissions = remember { arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) }
    // Computed once at first composition and then changed only by the launcher callback. If the
    // permission is revoked elsewhere, the screen does not see it here; the read then throws
    // SecurityException, which shows up as an error.
    var permissionsGranted by remember { mutableStateOf(requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }) }
    // Only the Refresh button increments this. Each change cancels the running loop and starts a
    // new one, which reads at once instead of waiting out the delay.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Stays null until the first successful read. Failed reads only set error, so the last good
    // snapshot stays on screen.
    var snapshot by remember { mutableStateOf<CellularSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored and the real grant state is checked again, so a partial or
        // denied grant leaves the flag false.
        permissionsGranted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
    // The loop runs for as long as this composable is in composition with the same keys. Leaving
    // the screen or changing a key cancels it.
    LaunchedEffect(permissionsGranted, refreshKey) {
        // Without permission no read happens, and snapshot and error keep their current values.
        if (!permissionsGranted) return@LaunchedEffect
        while (true) {
            runCatching { context.readCellularSnapshot() }
                .onSuccess { snapshot = it; error = null }
                .onFailure {
                    // runCatching also catches coroutine cancellation. Rethrowing it lets the loop
                    // end when the effect is cancelled, instead of showing the cancellation as an
                    // error and reading again.
                    if (it is CancellationException) throw it
                    // Used when the exception carries no message.
                    error = it.localizedMessage ?: "Cellular information is unavailable."
                }
            // Reads are four seconds apart. Cancellation normally lands here between reads.
            delay(4_000)
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedIconButton(onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Detailed Cellular Test", style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    Text("Serving cells, neighbors, radio levels, and active data path",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Checked on every recomposition, before the permission check, so a device without
        // telephony never shows the permission prompt.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            item { CellularNotice("This device does not report cellular telephony support.") }
        } else if (!permissionsGranted) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CellularNotice("Precise location access is needed to read cell measurements.")
                    Button({ permissionLauncher.launch(requiredPermissions) }, Modifier.fillMaxWidth()) {
                        Text("Grant permission")
                    }
                }
            }
        } else {
            // The error card sits above any older snapshot that is still shown, so stale data
            // stays visible with the failure message.
            error?.let { item { CellularNotice(it, error = true) } }
            val current = snapshot
            // Shown only until the first successful read, because snapshot is never reset to null.
            if (current == null) item { CellularNotice("Reading cellular information…") } else {
                item {
                    CellularCard {
                        CellularCardHeader("Cellular interface",
                            if (current.serviceState == "In service") "Registered" else current.serviceState)
                        CellularDetailRow("Carrier", current.carrier.ifBlank { "Unknown" })
                        CellularDetailRow("SIM operator", current.simOperator.ifBlank { "Unknown" })
                        CellularDetailRow("MCC / MNC", current.operatorCode.ifBlank { "Unknown" })
                        CellularDetailRow("Radio technology", current.radioTechnology)
                        CellularDetailRow("Active data path", current.activeDataPath)
                        CellularDetailRow("Data state", current.dataState)
                    }
                }
                item { CellularSignalCard(current) }
                item {
                    CellularCard {
                        // The count is taken after readCellularSnapshot has limited the list to 12
                        // cells.
                        CellularCardHeader("Registered cells", "${current.cells.size} observed")
                        Text("Android exposes approximate serving/neighbor cell records and selected radio values. " +
                            "Vendor-specific internal decibel taps are not available through public APIs.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
                if (current.cells.isEmpty()) item { CellularNotice("No cell records were reported.") } else {
                    item { Text("Observed cells", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    // The key is built from the cell's content rather than its index, so an item
                    // follows its cell when the order changes between reads. Cells with the same
                    // content are told apart by how many of them come before.
                    val cellKeys = current.cells.map { "${it.technology}-${it.registered}-${it.identity}" }
                    // For example, content keys [A, B, A] become A-0, B-0 and A-1, so the keys
                    // stay unique. Counting earlier keys rescans the list for each index, which is
                    // cheap for at most 12 cells.
                    items(current.cells.size, key = { index ->
                        "${cellKeys[index]}-${cellKeys.take(index).count { it == cellKeys[index] }}"
                    }) { index -> CellularCellCard(current.cells[index]) }
                }
                item {
                    // Changing the key restarts the LaunchedEffect, which triggers an immediate
                    // read.
                    OutlinedButton({ refreshKey++ }, Modifier.fillMaxWidth()) {
                        Text("Refresh now")
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Shows the snapshot's overall dBm, a quality label and a bar based on level. Below them are the
 * metrics of the strongest reported signal.
 */
@Composable
private fun CellularSignalCard(snapshot: CellularSnapshot) {
    CellularCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Signal", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(snapshot.signalDbm?.let { "$it dBm" } ?: "Unavailable",
                    fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text(cellularSignalLabel(snapshot.signalLevel),
                    color = cellularSignalColor(snapshot.signalLevel), fontWeight = FontWeight.SemiBold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(snapshot.radioTechnology, color = Color(0xFF62C6FF), fontSize = 24.sp,
                    fontWeight = FontWeight.Bold)
                Text(snapshot.carrier.ifBlank { "Mobile network" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The bar fills level / 4, for example level 3 gives 0.75. Clamping keeps out-of-range
        // levels inside 0 to 1.
        LinearProgressIndicator({ snapshot.signalLevel.coerceIn(0, 4) / 4f },
            Modifier.fillMaxWidth().height(8.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp)),
            cellularSignalColor(snapshot.signalLevel), MaterialTheme.colorScheme.surface)
        // These metrics come only from the primary signal strength chosen in readCellularSnapshot,
        // not from the cell records.
        snapshot.radioMetrics.forEach { CellularDetailRow(it.label, it.value) }
    }
}

/**
 * Renders one cell record. Identity metrics come first, then radio metrics; both lists hold only
 * values that were reported.
 */
@Composable
private fun CellularCellCard(cell: CellularCell) {
    CellularCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Column {
                Text(cell.technology, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(if (cell.registered) "Serving cell" else "Neighbor cell",
                    color = if (cell.registered) Color(0xFF6EE7B7) else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(cell.dbm?.let { "$it dBm" } ?: "—", fontWeight = FontWeight.Bold)
                Text(cellularSignalLabel(cell.level), color = cellularSignalColor(cell.level), fontSize = 12.sp)
            }
        }
        (cell.identity + cell.radio).forEach { CellularDetailRow(it.label, it.value) }
    }
}

/**
 * Shared card container that gives every section the same shape, colour and inner spacing.
 */
@Composable
private fun CellularCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content)
    }
}

@Composable
private fun CellularCardHeader(title: String, value: String) {
    Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun CellularDetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        // Values that contain a digit, such as "-95 dBm", use a monospace font; values made only
        // of words, such as "Unknown", keep the default font.
        Text(value, fontWeight = FontWeight.Medium, fontFamily = if (value.any { it.isDigit() }) FontFamily.Monospace else FontFamily.Default)
    }
}

/**
 * Plain message card. The error flag only switches the text colour.
 */
@Composable
private fun CellularNotice(message: String, error: Boolean = false) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Text(message, Modifier.padding(18.dp),
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Runs on the IO dispatcher. It returns an unsupported empty snapshot when there is no telephony
 * feature and throws SecurityException without fine location. Otherwise it builds a full snapshot,
 * and most telephony reads are wrapped so that one failing call falls back to a default instead of
 * failing the whole read.
 */
suspend fun Context.readCellularSnapshot(): CellularSnapshot = withContext(Dispatchers.IO) {
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
        return@withContext emptyCellularSnapshot(supported = false)
    }
    if (ContextCompat.checkSelfPermission(this@readCellularSnapshot, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The screen's loop catches this and shows the message as its error card.
        throw SecurityException("Precise location permission is required for cellular measurements.")
    }
    val base = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // When there is no default data subscription, the unscoped manager is used instead.
    val defaultId = SubscriptionManager.getDefaultDataSubscriptionId()
    val manager = if (defaultId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        base.createForSubscriptionId(defaultId) else base
    // SignalStrength is only read from API 28. It is null on older versions or when the call
    // throws.
    val signal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching { manager.signalStrength }.getOrNull() else null
    // The per-technology strength list is only read from API 29, so on older versions primary is
    // always null.
    val strengths = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) signal?.cellSignalStrengths.orEmpty() else emptyList()
    // The strength with the highest level. On ties maxByOrNull keeps the first, so list order
    // decides.
    val primary = strengths.maxByOrNull { it.level }
    val cells = runCatching {
        val allCells = manager.allCellInfo.orEmpty()
        // The sort is stable, so serving cells move to the front in their reported order. Capping
        // at 12 then drops neighbor cells before any serving cell.
        allCells.mapNotNull { cellularCellFrom(it) }.sortedByDescending { it.registered }.take(12)
    }.getOrDefault(emptyList())
    val registered = cells.firstOrNull { it.registered }
    // The primary strength's dBm is used first. If it is UNAVAILABLE it becomes null, and the
    // first serving cell's dBm is used instead.
    val dbm = primary?.dbm?.availableValue() ?: registered?.dbm
    // Fallback chain: primary level, then serving cell level, then overall SignalStrength level,
    // then 0. The result is clamped to 0..4 below.
    val level = primary?.level ?: registered?.level ?: signal?.level ?: 0
    val operator = runCatching { manager.networkOperatorName.orEmpty() }.getOrDefault("")
    val sim = runCatching { manager.simOperatorName.orEmpty() }.getOrDefault("")
    // The numeric operator string is formatted below, for example "12345" becomes "123 / 45".
    val plmn = runCatching { manager.networkOperator.orEmpty() }.getOrDefault("")
    // A serving cell record is preferred over the primary strength's type. This keeps the label in
    // step with the cell cards, since both use the same label text.
    val tech = registered?.technology ?: primary?.technologyLabel() ?: "Unknown"
    // Service state here only means a serving cell record was seen. A failed dataState read passes
    // -1, which dataStateLabel shows as "Unavailable".
    CellularSnapshot(true, operator, sim, plmn.formatOperatorCode(), tech, activeDataPath(),
        if (registered != null) "In service" else "Not reported",
        dataStateLabel(runCatching { manager.dataState }.getOrDefault(-1)),
        runCatching { manager.isNetworkRoaming }.getOrDefault(false),
        dbm, level.coerceIn(0, 4), primary?.radioMetrics().orEmpty(), cells)
}

/**
 * Describes the default network's transport. When several transports are present, the order of the
 * checks decides the label: VPN, then Wi-Fi, then Cellular, then Ethernet.
 */
private fun Context.activeDataPath(): String {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Both a missing active network and a failing call end in "Disconnected".
    val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull() ?: return "Disconnected"
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "Other"
    }
}

/**
 * Placeholder snapshot with no cells, no dBm, level 0 and "Unknown"/"Unavailable" text. supported
 * records whether telephony exists.
 */
private fun emptyCellularSnapshot(supported: Boolean): CellularSnapshot =
    CellularSnapshot(supported, "", "", "", "Unknown", "Unknown", "Unavailable",
        "Unavailable", false, null, 0, emptyList(), emptyList())

/**
 * Maps each known CellInfo subclass to a technology label, registered flag, dBm, level, identity
 * metrics and radio metrics. Any other subclass returns null, and the caller's mapNotNull drops
 * it. The NR and TD-SCDMA branches require API 29, where those classes were added.
 */
private fun cellularCellFrom(info: CellInfo): CellularCell? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr) {
        // CellInfoNr exposes only the general CellIdentity type, so the cast is needed to reach
        // the NR fields.
        val id = info.cellIdentity as CellIdentityNr
        val signal = info.cellSignalStrength
        return CellularCell("5G NR", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("PCI", id.pci.availableText()), metric("TAC", id.tac.availableText()),
                metric("NR-ARFCN", id.nrarfcn.availableText()), metric("MCC / MNC", operatorPair(id.mccString, id.mncString))),
            signal.radioMetrics())
    }
    if (info is CellInfoLte) {
        val id = info.cellIdentity
        val signal = info.cellSignalStrength
        return CellularCell("4G LTE", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("PCI", id.pci.availableText()), metric("TAC", id.tac.availableText()),
                metric("EARFCN", id.earfcn.availableText()), metric("Cell ID", id.ci.availableText()),
                metric("MCC / MNC", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    operatorPair(id.mccString, id.mncString) else operatorPair(id.mcc.availableValue()?.toString(), id.mnc.availableValue()?.toString()))),
            signal.radioMetrics())
    }
    if (info is CellInfoWcdma) {
        val id = info.cellIdentity
        val signal = info.cellSignalStrength
        return CellularCell("3G WCDMA", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("PSC", id.psc.availableText()), metric("LAC", id.lac.availableText()),
                metric("UARFCN", id.uarfcn.availableText()), metric("Cell ID", id.cid.availableText())),
            signal.radioMetrics())
    }
    if (info is CellInfoGsm) {
        val id = info.cellIdentity
        val signal = info.cellSignalStrength
        return CellularCell("2G GSM", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("LAC", id.lac.availableText()), metric("ARFCN", id.arfcn.availableText()),
                metric("BSIC", id.bsic.availableText()), metric("Cell ID", id.cid.availableText())),
            signal.radioMetrics())
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoTdscdma) {
        val id = info.cellIdentity
        val signal = info.cellSignalStrength
        return CellularCell("3G TD-SCDMA", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("CPID", id.cpid.availableText()), metric("LAC", id.lac.availableText()),
                metric("UARFCN", id.uarfcn.availableText()), metric("Cell ID", id.cid.availableText())),
            signal.radioMetrics())
    }
    if (info is CellInfoCdma) {
        val id = info.cellIdentity
        val signal = info.cellSignalStrength
        return CellularCell("CDMA", info.isRegistered, signal.dbm.availableValue(), signal.level,
            listOfNotNull(metric("Network ID", id.networkId.availableText()),
                metric("System ID", id.systemId.availableText()),
                metric("Base station", id.basestationId.availableText())), signal.radioMetrics())
    }
    return null
}

/**
 * Turns a signal strength into label/value rows for its technology. Unavailable values are left
 * out, and any other strength type gives an empty list. For LTE RSSNR before API 29, a raw 125 is
 * shown as "12.5 dB".
 */
private fun CellSignalStrength.radioMetrics(): List<CellularMetric> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellSignalStrengthNr) return listOfNotNull(
        metric("SS-RSRP", ssRsrp.dbValue("dBm")), metric("SS-RSRQ", ssRsrq.dbValue("dB")),
        metric("SS-SINR", ssSinr.dbValue("dB")))
    if (this is CellSignalStrengthLte) return listOfNotNull(metric("RSRP", rsrp.dbValue("dBm")),
        metric("RSRQ", rsrq.dbValue("dB")),
        // Reported in tenths of a dB before API 29 and in whole dB since.
        metric("RSSNR", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) rssnr.dbValue("dB")
            else rssnr.availableValue()?.let { String.format(Locale.US, "%.1f dB", it / 10.0) }))
    // WCDMA, TD-SCDMA and GSM have no separate fields here, so the general dbm is shown under the
    // usual name for each technology.
    if (this is CellSignalStrengthWcdma) return listOfNotNull(metric("RSCP", dbm.availableValue()?.let { "$it dBm" }))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellSignalStrengthTdscdma)
        return listOfNotNull(metric("RSCP", dbm.availableValue()?.let { "$it dBm" }))
    if (this is CellSignalStrengthGsm) return listOfNotNull(metric("RSSI", dbm.availableValue()?.let { "$it dBm" }))
    // For CDMA only the cdmaDbm field is shown.
    if (this is CellSignalStrengthCdma) return listOfNotNull(metric("CDMA", cdmaDbm.availableValue()?.let { "$it dBm" }))
    return emptyList()
}

/**
 * Uses the same labels as cellularCellFrom, so the snapshot's technology text matches the cell
 * cards whichever source supplied it.
 */
private fun CellSignalStrength.technologyLabel(): String = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellSignalStrengthNr -> "5G NR"
    this is CellSignalStrengthLte -> "4G LTE"
    this is CellSignalStrengthWcdma -> "3G WCDMA"
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is CellSignalStrengthTdscdma -> "3G TD-SCDMA"
    this is CellSignalStrengthGsm -> "2G GSM"
    this is CellSignalStrengthCdma -> "CDMA"
    else -> "Unknown"
}

/**
 * Levels are clamped first, so negative values read "Unavailable" and values above 4 read
 * "Excellent"; for example 7 clamps to 4.
 */
fun cellularSignalLabel(level: Int): String = when (level.coerceIn(0, 4)) {
    4 -> "Excellent"; 3 -> "Good"; 2 -> "Fair"; 1 -> "Weak"; else -> "Unavailable"
}

/**
 * Colour scale matching cellularSignalLabel. Levels 0 and 1 both use the theme's error colour.
 */
@Composable
private fun cellularSignalColor(level: Int): Color = when (level.coerceIn(0, 4)) {
    4 -> Color(0xFF6EE7B7); 3 -> Color(0xFF62C6FF); 2 -> Color(0xFFFBBF24); else -> MaterialTheme.colorScheme.error
}

/**
 * Maps TelephonyManager network type codes to display labels. CDMA and 1xRTT share "2G CDMA", and
 * unlisted codes give "Unknown".
 */
fun networkTypeLabel(type: Int): String = when (type) {
    TelephonyManager.NETWORK_TYPE_GPRS -> "2G GPRS"; TelephonyManager.NETWORK_TYPE_EDGE -> "2G EDGE"
    TelephonyManager.NETWORK_TYPE_UMTS -> "3G UMTS"; TelephonyManager.NETWORK_TYPE_CDMA -> "2G CDMA"
    TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G EVDO"
    TelephonyManager.NETWORK_TYPE_1xRTT -> "2G CDMA"
    TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA -> "3G HSPA"
    TelephonyManager.NETWORK_TYPE_LTE -> "4G LTE"; TelephonyManager.NETWORK_TYPE_EHRPD -> "3G eHRPD"
    TelephonyManager.NETWORK_TYPE_HSPAP -> "3G HSPA+"; TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G TD-SCDMA"
    TelephonyManager.NETWORK_TYPE_IWLAN -> "IWLAN"; TelephonyManager.NETWORK_TYPE_NR -> "5G NR"; else -> "Unknown"
}

/**
 * Any code not listed, including the -1 used when the dataState read fails, gives "Unavailable".
 */
private fun dataStateLabel(state: Int): String = when (state) {
    TelephonyManager.DATA_DISCONNECTED -> "Disconnected"; TelephonyManager.DATA_CONNECTING -> "Connecting"
    TelephonyManager.DATA_CONNECTED -> "Connected"; TelephonyManager.DATA_SUSPENDED -> "Suspended"
    TelephonyManager.DATA_DISCONNECTING -> "Disconnecting"
    else -> "Unavailable"
}

/**
 * Turns the platform's UNAVAILABLE sentinel into null, so the helpers below and their callers can
 * drop the value with ?.let or listOfNotNull.
 */
private fun Int.availableValue(): Int? = takeIf { it != CellInfo.UNAVAILABLE }
private fun Int.availableText(): String? = availableValue()?.toString()
/**
 * For example -95 with "dBm" gives "-95 dBm", and UNAVAILABLE gives null.
 */
private fun Int.dbValue(unit: String): String? = availableValue()?.let { "$it $unit" }
/**
 * Null or blank values give null, so listOfNotNull leaves the row out instead of showing an empty
 * one.
 */
private fun metric(label: String, value: String?): CellularMetric? =
    value?.takeIf { it.isNotBlank() }?.let { CellularMetric(label, it) }
/**
 * Both parts must be present; if either is null or blank, the whole pair is left out.
 */
private fun operatorPair(mcc: String?, mnc: String?): String? =
    if (mcc.isNullOrBlank() || mnc.isNullOrBlank()) null else "$mcc / $mnc"
/**
 * Splits after the first three characters, for example "12345" becomes "123 / 45". Strings shorter
 * than five characters, including an empty one, are returned unchanged.
 */
private fun String.formatOperatorCode(): String = if (length >= 5) {
    "${take(3)} / ${drop(3)}"
} else {
    this
}
