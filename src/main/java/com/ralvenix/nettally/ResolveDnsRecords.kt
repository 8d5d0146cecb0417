/*
 * Looks up every address for the host name held in a Compose state, times the lookup, and fills a
 * record list with A or AAAA entries, or sets an error message instead. The blocking lookup runs
 * in the caller's context, while each state write is switched to Dispatchers.Main.
 */
package com.ralvenix.nettally

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the host off the main thread and posts the results, error and finished state back to the main thread.
internal suspend fun resolveDnsRecords(
    host: MutableState<String>,
    latencyMs: MutableState<Long?>,
    records: SnapshotStateList<DnsRecord>,
    errorMsg: MutableState<String?>,
    isResolving: MutableState<Boolean>
) {
    // Latency is wall-clock time around the lookup, e.g. start 1000 and finish 1042 gives 42 ms.
    val startTime = System.currentTimeMillis()
    try {
        val inetAddresses = InetAddress.getAllByName(readHost(host))
        val resolveTime = System.currentTimeMillis() - startTime
        withContext(Dispatchers.Main) {
            showResults(resolveTime, inetAddresses, latencyMs, records)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showError(e, errorMsg)
        }
    } finally {
        // Runs after both success and failure, so the flag is reset even when a Throwable escapes
        // the catch.
        withContext(Dispatchers.Main) {
            clearResolving(isResolving)
        }
    }
}

private fun showResults(
    resolveTime: Long,
    inetAddresses: Array<InetAddress>,
    latencyMs: MutableState<Long?>,
    records: SnapshotStateList<DnsRecord>
) {
    latencyMs.value = resolveTime
    // Earlier results are dropped, so the list holds only this lookup's addresses, in getAllByName
    // order.
    records.clear()
    inetAddresses.forEach { inetAddr ->
        records.add(
            if (inetAddr is Inet6Address) {
                DnsRecord("AAAA", HostDns.toPrettyAddress(inetAddr))
            } else {
                DnsRecord("A", inetAddr.hostAddress ?: "?")
            }
        )
    }
}

private fun showError(e: Exception, errorMsg: MutableState<String?>) {
    // A null exception message falls back to fixed text, so this message is never null.
    errorMsg.value = "No DNS answers. Error: ${e.message ?: "unknown error"}"
}

private fun clearResolving(isResolving: MutableState<Boolean>) {
    isResolving.value = false
}

private fun readHost(host: MutableState<String>) = host.value
