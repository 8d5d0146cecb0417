/*
 * Draws the editor row for one dashboard card; it holds no state and only reports changes through
 * callbacks. The caller applies the changes and decides whether each move is allowed.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One customization row: the card's name, its visibility, its size and its place in the order.
@Composable
internal fun DashboardCardEditor(
    config: DashboardCardConfig,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    onSizeChange: (DashboardCardSize) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(config.id.label, fontWeight = FontWeight.Bold)
                Text(config.id.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Reports the new checked value only; the switch shows the change once the caller
            // passes a new config.
            Switch(checked = config.visible, onCheckedChange = onVisibleChange)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per DashboardCardSize entry in declaration order; tapping the chip already
            // selected still calls onSizeChange with the same size.
            DashboardCardSize.entries.forEach { size ->
                FilterChip(
                    selected = config.size == size,
                    onClick = { onSizeChange(size) },
                    label = { Text(size.label) }
                )
            }
            // Disabled when canMoveUp is false, as for the first card; the caller computes this.
            IconButton(onClick = onMoveUp, enabled = canMoveUp) {
                // The label in the description lets a screen reader tell the rows' arrows apart.
                Icon(Icons.Filled.KeyboardArrowUp, "Move ${config.id.label} up")
            }
            // Disabled when canMoveDown is false, as for the last card.
            IconButton(onClick = onMoveDown, enabled = canMoveDown) {
                Icon(Icons.Filled.KeyboardArrowDown, "Move ${config.id.label} down")
            }
        }
    }
}
