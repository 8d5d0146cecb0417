/*
 * Lets the user scan the local IPv4 network for devices. On tap it finds this device's address and
 * the gateway's, then runs scanHosts on the IO dispatcher over the address's first three octets
 * while it updates shared progress state. It then adds this device, sorts the list, records a
 * history entry and publishes the list on the main thread. Results go into caller-owned state, so
 * they outlast this screen and can be shared.
 */
package com.ralvenix.nettally

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DevicesScreen(scannedDevices: MutableState<List<DiscoveredDevice>?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once for the header; the scan reads a fresh snapshot for its history entry.
    val snapshot = remember { context.readWifiSnapshot() }
    val scannedCount = remember { mutableIntStateOf(0) }
    val discoveryProgress = remember { mutableFloatStateOf(0f) }
    var scanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    DiagnosticLazyScreen {
        item {
            Text("Devices", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 20.dp))
        }
        item {
            DiagnosticCard {
                Text(snapshot.ssid, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(snapshot.connectionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        item {
            Button(
                enabled = !scanning,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val (localIp, gatewayIp) = context.readLocalAddresses() ?: run {
                        // With no local IPv4 address nothing is launched and only this message
                        // shows.
                        message = "No usable network: connect to Wi-Fi or Ethernet to scan."
                        return@Button
                    }
                    message = null
                    scanning = true
                    scannedCount.intValue = 0
                    discoveryProgress.floatValue = 0f
                    val timeout = AppPreferences(context).loadScanTimeout()
                    scope.launch(Dispatchers.IO) {
                        val found = scanHosts(localIp.substringBeforeLast('.') + ".", localIp, timeout, gatewayIp, scannedCount, discoveryProgress)
                        // Adds this device under the build's model name, marked as the gateway
                        // only when its address equals the gateway's.
                        found.add(DiscoveredDevice(Build.MODEL, localIp, localIp == gatewayIp, true))
                        val devices = found.sortedWith(LastOctetComparator())
                        // The recorded count includes this device.
                        NetworkHistoryStore(context).append(context.readWifiSnapshot().toHistoryEntry(devices.size))
                        // Compose state is written on the main thread, and scanning is cleared
                        // only once the list is in place.
                        withContext(Dispatchers.Main) {
                            scannedDevices.value = devices
                            scanning = false
                        }
                    }
                },
            ) { Text(if (scanning) "Scanning…" else "Scan") }
        }
        if (scanning) {
            item {
                LinearProgressIndicator({ discoveryProgress.floatValue }, Modifier.fillMaxWidth())
                // The total shown is fixed at 254.
                Text("${scannedCount.intValue} / 254", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        message?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Shows nothing until the first scan sets the caller's state.
        items(scannedDevices.value.orEmpty()) { device ->
            DiagnosticCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(device.name, fontWeight = FontWeight.Bold)
                    Text(
                        when {
                            device.isCurrentDevice -> "This device"
                            device.isGateway -> "Gateway"
                            else -> ""
                        },
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(device.ip, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * This device's IPv4 address and the gateway's, from Wi-Fi's DHCP info or else the active
 * network's link properties; null without a usable IPv4 network.
 */
private fun Context.readLocalAddresses(): Pair<String, String>? {
    // dhcpInfo is deprecated and may throw, so failures fall through to the link properties; an
    // ipAddress of 0 means Wi-Fi gave no address.
    @Suppress("DEPRECATION")
    val dhcp = runCatching { (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo }.getOrNull()
    if (dhcp != null && dhcp.ipAddress != 0) return ipv4Text(dhcp.ipAddress) to ipv4Text(dhcp.gateway)
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val link = runCatching { connectivity.getLinkProperties(connectivity.activeNetwork) }.getOrNull() ?: return null
    // Takes the first IPv4 link address; with none, there is nothing to scan and the result is
    // null.
    val local = link.linkAddresses.map { it.address }.firstOrNull { it is Inet4Address }?.hostAddress ?: return null
    // Takes the first IPv4 route gateway that is not the wildcard address; with none, the gateway
    // becomes an empty string, which no local address matches.
    val gateway = link.routes.mapNotNull { it.gateway }.firstOrNull { it is Inet4Address && !it.isAnyLocalAddress }?.hostAddress
    return local to gateway.orEmpty()
}

/** DhcpInfo keeps addresses with the first octet in the lowest byte. */
private fun ipv4Text(address: Int): String = (0..3).joinToString(".") { ((address shr (it * 8)) and 0xFF).toString() }
