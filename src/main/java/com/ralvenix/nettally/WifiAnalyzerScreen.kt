/*
 * Shows nearby Wi-Fi access points one band at a time, once precise location access is held. The
 * screen keeps three pieces of state: whether the permission is granted, the selected band label,
 * and the list read through readWifiAccessPoints. On each recomposition the band filter is derived
 * from the last two, and it feeds both the chart card and the list sorted by signal. Refresh asks
 * WifiManager for a scan and rereads the results straight away. readWifiAccessPoints maps each
 * platform scan result to a WifiAP and derives its channel from the frequency.
 */
package com.ralvenix.nettally

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
fun WifiAnalyzerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val permission = Manifest.permission.ACCESS_FINE_LOCATION
    // Seeded from the current grant, so a screen opened with access already held shows results
    // without the request prompt.
    var permissionGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    // Rechecks the grant with ContextCompat rather than reading the boolean that the launcher
    // passes in.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    // The band is kept as the chip label itself; the filter and the chips compare against these
    // exact strings.
    val selectedBand = remember { mutableStateOf("2.4 GHz") }
    // Read once, when first composed and only with permission; after that only the Refresh button
    // replaces it.
    var accessPoints by remember { mutableStateOf(if (permissionGranted) context.readWifiAccessPoints() else emptyList()) }
    // "2.4 GHz" keeps frequencies under 3000 MHz and any other label keeps 4900–5900 MHz, so 2437
    // lands in the 2.4 GHz list and 5180 in the 5 GHz one; a frequency in neither range is in no
    // list.
    val bandAPs = accessPoints.filter { if (selectedBand.value == "2.4 GHz") it.frequency < 3000 else it.frequency in 4900..5900 }

    DiagnosticLazyScreen {
        item { DiagnosticHeader("Wi-Fi Analyzer", "Access points around this device, by channel and signal.", onBack) }
        if (!permissionGranted) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Precise location access is needed to read Wi-Fi scan results.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button({ permissionLauncher.launch(permission) }, Modifier.fillMaxWidth()) { Text("Grant permission") }
                }
            }
        } else {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("2.4 GHz", "5 GHz").forEach { band ->
                        FilterChip(selected = selectedBand.value == band, onClick = { selectedBand.value = band }, label = { Text(band) })
                    }
                }
            }
            item {
                Card(Modifier.fillMaxWidth().height(260.dp)) {
                    // The content is given the filtered list and the band state object itself, not
                    // a copy of its value.
                    with(WifiAnalyzerContent(bandAPs, selectedBand)) { Content() }
                }
            }
            if (bandAPs.isEmpty()) {
                item { Text("No access points found on ${selectedBand.value}.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Strongest first: rssi is negative dBm, so -50 sorts ahead of -70.
            items(bandAPs.sortedByDescending { it.rssi }) { ap ->
                DiagnosticCard {
                    Text(ap.ssid, fontWeight = FontWeight.Bold)
                    Text("Channel ${ap.channel} · ${ap.rssi.toInt()} dBm", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            item {
                // startScan only requests a scan, which the platform completes later, so the
                // reread straight after returns whatever results the platform holds at that
                // moment.
                OutlinedButton(
                    onClick = {
                        @Suppress("DEPRECATION")
                        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).startScan()
                        accessPoints = context.readWifiAccessPoints()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Refresh") }
            }
        }
    }
}

/**
 * The last scan's results; channel from the frequency (2.4 GHz: (f − 2407) / 5, 5 GHz: (f − 5000) / 5).
 */
fun Context.readWifiAccessPoints(): List<WifiAP> =
    runCatching { (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).scanResults }
        .getOrNull().orEmpty()
        .map { result ->
            @Suppress("DEPRECATION")
            val ssid = result.SSID.orEmpty().ifBlank { "Hidden network" }
            // 2412 gives (2412 − 2407) / 5 = 1 and 2437 gives 6; 5180 gives (5180 − 5000) / 5 =
            // 36. Integer division drops any remainder.
            val channel = if (result.frequency < 3000) (result.frequency - 2407) / 5 else (result.frequency - 5000) / 5
            // level is the scan's signal in dBm, kept as a Float in rssi.
            WifiAP(ssid, channel, result.level.toFloat(), result.frequency)
        }
