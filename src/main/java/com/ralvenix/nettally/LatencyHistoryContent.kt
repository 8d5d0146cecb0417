/*
 * Draws a compact bar chart of recent round-trip-time samples inside a rounded card, or a
 * placeholder when there are none. Reading the SnapshotStateList during composition means changes
 * to it recompose the chart. Each sample becomes one equal-width bar, with its height scaled
 * against the largest sample shown and its color marking a failure, a slow reply or a normal one.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LatencyHistoryContent(rttHistory: SnapshotStateList<Float>) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Latency History", color = Color(0xFF8EA0B8), fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.BottomStart,
        ) {
            if (rttHistory.isEmpty()) {
                Text("No data yet", modifier = Modifier.align(Alignment.Center), color = Color(0xFF4B5F7A))
            } else {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Only the last 25 entries are drawn. With fewer entries, every bar still gets
                    // weight 1, so the bars widen to fill the row.
                    val samples = rttHistory.takeLast(25)
                    // The scale is floored at 10 so that small readings don't all reach full
                    // height. For example, samples 2 and 4 give max 10, which draws bars at 20%
                    // and 40% of the height.
                    val max = samples.maxOrNull()?.coerceAtLeast(10f) ?: 100f
                    // Non-failed heights are clamped to at least 10% so tiny values stay visible.
                    // For example, with max 80, a sample of 4 gives 0.05, which is raised to 0.1.
                    samples.forEach { v ->
                        // Failed probes (negative RTT) are drawn as full-height bars
                        val normalized = if (v < 0) 1f else (v / max).coerceIn(0.1f, 1f)
                        // Negatives are tested first, so a failed probe is always red. Replies
                        // above 150 are amber, and all others are blue.
                        val color = if (v < 0) Color(0xFFEF4444) else if (v > 150) Color(0xFFFBBF24) else Color(0xFF62C6FF)
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(normalized)
                                .background(color, RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)),
                        )
                    }
                }
            }
        }
    }
}
