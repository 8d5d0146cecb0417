/*
 * Draws the input area of a DNS lookup screen: a label, a hostname field and a Lookup button. The
 * caller owns every state holder and passes it in, so this composable reads and writes shared
 * state rather than keeping its own. Pressing the button resets the previous results and sets
 * isResolving. It then hands the same holders to resolveDnsRecords on a background coroutine,
 * which fills in records, latency or an error.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reading host.value and isResolving.value here makes this composable recompose whenever the
 * caller's state changes.
 */
@Composable
fun ColumnScope.DnsLookupColumnContent(
    scope: CoroutineScope,
    host: MutableState<String>,
    isResolving: MutableState<Boolean>,
    records: SnapshotStateList<DnsRecord>,
    errorMsg: MutableState<String?>,
    latencyMs: MutableState<Long?>
) {
    // DNS lookup input
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Target Domain", color = Color(0xFF8EA0B8), fontSize = 14.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = host.value,
                onValueChange = { if (!isResolving.value) host.value = it },
                modifier = Modifier.weight(1f),
                enabled = !isResolving.value,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    focusedBorderColor = Color(0xFF62C6FF),
                    unfocusedBorderColor = Color(0xFF1F2E45)
                ),
                placeholder = { Text("Hostname / IP") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            
            Button(
                onClick = {
                    if (!isResolving.value) {
                        // isResolving is set first so the field locks before any work starts; only
                        // code holding this same state, such as resolveDnsRecords, can clear it
                        // again.
                        isResolving.value = true
                        // The old error, records and latency are cleared before launching, so a
                        // failed or slow new lookup never appears beside stale results.
                        errorMsg.value = null
                        records.clear()
                        latencyMs.value = null
                        // Dispatchers.IO keeps the lookup off the main thread, and host is passed
                        // as the holder so the callee reads its current value itself.
                        scope.launch(Dispatchers.IO) {
                            resolveDnsRecords(host, latencyMs, records, errorMsg, isResolving)
                        }
                    }
                },
                modifier = Modifier.height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF62C6FF),
                    contentColor = Color.Black
                )
            ) {
                Text("Lookup")
            }
        }
    }
}
