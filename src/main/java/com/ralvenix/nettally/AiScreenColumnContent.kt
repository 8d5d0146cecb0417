/*
 * Draws the assistant status card from an LlmConfig: the subtitle, dot color, explanation text and
 * Settings button all switch on config.isReady(), and navigation is left to the caller through
 * onOpenSettings.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the AI screen: provider status, hint text and a settings shortcut when unconfigured.
@Composable
internal fun ColumnScope.AiScreenColumnContent(
    config: LlmConfig,
    onOpenSettings: () -> Unit
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A 46dp circle filled with the primary color at 14% alpha sits behind the icon, so
            // the icon stays readable in both light and dark schemes.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    Icons.Outlined.AutoAwesome,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            // This is Row's weight, not the enclosing ColumnScope's. It lets the text column take
            // all leftover width, which pushes the status dot to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Private BYOK assistant",
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp
                )
                // When ready, the protocol label and model are joined by a bullet, giving "<label>
                // • <model>". Otherwise a fixed placeholder is shown.
                Text(
                    text = if (config.isReady()) "${config.protocol.label} \u2022 ${config.model}" else "No LLM provider configured",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                )
            }
            // The status dot uses a fixed color when ready but the theme's outline color when not,
            // so only the unconfigured state follows the theme.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(
                        if (config.isReady()) Color(0xFF10B981) else MaterialTheme.colorScheme.outline,
                        CircleShape
                    )
            )
        }
        Text(
            text = if (config.isReady()) "Requests go directly to your configured endpoint. NetTally never ships with an API key." else "Add an OpenAI-compatible or Anthropic-compatible API in Settings to enable the assistant.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The button appears only while unconfigured and does nothing itself beyond invoking
        // onOpenSettings.
        if (!config.isReady()) Button(
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Open Settings")
        }
    }
}
