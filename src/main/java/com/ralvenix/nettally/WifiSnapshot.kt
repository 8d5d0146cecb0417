/*
 * Reads the active network's transport and, for Wi-Fi, the connected access point's details, and
 * formats each into the display strings of WifiSnapshot. The transport label is chosen first, and
 * WifiManager's connection info is read only when that label is Wi-Fi. Every other transport
 * therefore fills each Wi-Fi field with its fallback text. A value the platform withholds, or
 * reports as zero or a placeholder, becomes "Unknown". The security type gets a label only on API
 * 31 and later.
 */
package com.ralvenix.nettally

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Display strings of the current connection: signalPercent as "78%", linkSpeed in Mbps as "433"
 * and frequency as "5180 MHz", the forms toHistoryEntry parses. Missing values read "Unknown".
 */
data class WifiSnapshot(
    val ssid: String,
    val connectionLabel: String,
    val signalPercent: String,
    val linkSpeed: String,
    val frequency: String,
    val security: String,
    val bssid: String,
)

@Suppress("DEPRECATION")
fun Context.readWifiSnapshot(): WifiSnapshot {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * A thrown exception becomes null and so reads as Disconnected.
     */
    val capabilities = runCatching { connectivity.getNetworkCapabilities(connectivity.activeNetwork) }.getOrNull()
    /**
     * Checked in this order, so a network with several transports takes the first match: Wi-Fi,
     * then cellular, then ethernet.
     */
    val connectionLabel = when {
        capabilities == null -> "Disconnected"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "Disconnected"
    }
    // Only a Wi-Fi connection has an access point to describe.
    val info = if (connectionLabel == "Wi-Fi") {
        runCatching { (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo }.getOrNull()
    } else {
        null
    }
    /**
     * SSIDs come quoted, so the quotes are stripped; a blank SSID or UNKNOWN_SSID reads Unknown.
     * calculateSignalLevel with 101 levels maps rssi onto 0–100, giving text such as "78%". A link
     * speed or frequency of 0 or less reads Unknown, as does a BSSID equal to the fixed
     * all-zero-but-first address.
     */
    return WifiSnapshot(
        ssid = info?.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID } ?: "Unknown",
        connectionLabel = connectionLabel,
        signalPercent = info?.let { "${WifiManager.calculateSignalLevel(it.rssi, 101)}%" } ?: "Unknown",
        linkSpeed = info?.linkSpeed?.takeIf { it > 0 }?.toString() ?: "Unknown",
        frequency = info?.frequency?.takeIf { it > 0 }?.let { "$it MHz" } ?: "Unknown",
        security = info?.securityLabel() ?: "Security hidden by Android",
        bssid = info?.bssid?.takeIf { it != "02:00:00:00:00:00" } ?: "Unknown",
    )
}

private fun WifiInfo.securityLabel(): String {
    // currentSecurityType exists only from API 31 (S), so older systems get the hidden label.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "Security hidden by Android"
    // Any type not listed here gets the same text as an unavailable value.
    return when (currentSecurityType) {
        WifiInfo.SECURITY_TYPE_OPEN -> "Open"
        WifiInfo.SECURITY_TYPE_WEP -> "WEP"
        WifiInfo.SECURITY_TYPE_PSK -> "WPA/WPA2-Personal"
        WifiInfo.SECURITY_TYPE_SAE -> "WPA3-Personal"
        WifiInfo.SECURITY_TYPE_EAP -> "WPA/WPA2-Enterprise"
        else -> "Security hidden by Android"
    }
}
