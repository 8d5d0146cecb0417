/*
 * Probes host numbers 1 to 254 under a subnet prefix, up to 24 at a time, skipping the local
 * address. Each reachable host becomes a device named by reverse lookup when that gives something
 * other than the IP. After each batch the shared counters are updated on the main dispatcher.
 * Results come back in ascending host-number order.
 */
package com.ralvenix.nettally

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.scanHosts(
    subnetPrefix: String,
    localIpStr: String,
    scanTimeoutMs: Int,
    gatewayIpStr: String,
    scannedCount: MutableIntState,
    discoveryProgress: MutableFloatState
): MutableList<DiscoveredDevice> {
    val localDiscovered = mutableListOf<DiscoveredDevice>()
    // 254 hosts in chunks of 24 gives ten full chunks and a final chunk of 14, and each chunk is
    // awaited before the next starts.
    for (chunk in (1..254).chunked(24)) {
        val deferredResults = chunk.map { i ->
            async {
                val ip = "$subnetPrefix$i"
                // The local address gets no probe but is still counted in progress, because the
                // whole chunk size is added.
                if (ip != localIpStr) {
                    try {
                        val address = InetAddress.getByName(ip)
                        if (isHostReachable(ip, scanTimeoutMs)) {
                            // Prefer a resolved name over the bare IP; keep the generic label if lookup fails
                            var hostname = "Network Device"
                            try {
                                hostname = address.canonicalHostName.takeIf { it != ip }
                                    ?: address.hostName.takeIf { it != ip }
                                    ?: hostname
                            } catch (e: Exception) {
                            }
                            // The fourth argument is always false on this path.
                            DiscoveredDevice(hostname, ip, ip == gatewayIpStr, false)
                        } else null
                    } catch (e: Exception) {
                        null
                    }
                } else null
            }
        }
        val results = deferredResults.awaitAll()
        localDiscovered.addAll(results.filterNotNull())
        withContext(Dispatchers.Main) {
            // Adds to the caller's starting value, so progress reaches 1 only if the count began
            // at 0. After the first chunk it is 24/254, about 0.094.
            scannedCount.value += chunk.size
            discoveryProgress.value = scannedCount.value.toFloat() / 254f
        }
    }
    return localDiscovered
}

/**
 * Any failure, an unknown host included, counts as unreachable.
 */
fun isHostReachable(ip: String, timeoutMs: Int): Boolean =
    runCatching { InetAddress.getByName(ip).isReachable(timeoutMs) }.getOrDefault(false)
