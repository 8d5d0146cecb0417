/*
 * Holds the DNS lookup screen's state in separate state objects and passes them whole, with the
 * coroutine scope, to DnsLookupColumnContent, which writes them. This function only renders what
 * those states hold: a progress bar while resolving, the latency, one row per record, then any
 * error.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

@Composable
fun DnsLookupScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each state is passed as a MutableState or state list, so the child content can write it and
    // this list recomposes.
    val host = remember { mutableStateOf("") }
    val isResolving = remember { mutableStateOf(false) }
    val records = remember { mutableStateListOf<DnsRecord>() }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val latencyMs = remember { mutableStateOf<Long?>(null) }

    DiagnosticLazyScreen {
        item { DiagnosticHeader("DNS Lookup", "Resolves a name with this device's resolver.", onBack) }
        item { Card { DnsLookupColumnContent(scope, host, isResolving, records, errorMsg, latencyMs) } }
        // The bar shows only while isResolving is true.
        if (isResolving.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // The latency row shows only while latencyMs is non-null.
        latencyMs.value?.let { item { Text("Resolved in $it ms", fontWeight = FontWeight.SemiBold) } }
        items(records) { record ->
            DiagnosticCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(record.type, fontWeight = FontWeight.Bold)
                    Text(record.value, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // Placed after the records, so an error and records show together when both are set.
        errorMsg.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) } }
    }
}
