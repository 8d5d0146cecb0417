/*
 * Shows the dashboard as a lazy list of the visible cards in stored order, each drawn by its id
 * and size, or the customization screen in its place. The layout sits in a single MutableState
 * that both views write, and a LaunchedEffect saves each new value. The Wi-Fi snapshot is read
 * once, and devices come from the caller, null until a scan has run. Quick actions route either to
 * a tool by name or to a tab by index.
 */
package com.ralvenix.nettally

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun DashboardScreen(devices: List<DiscoveredDevice>?, onOpenTool: (String) -> Unit, onOpenTab: (Int) -> Unit) {
    val context = LocalContext.current
    val layoutStore = remember { DashboardLayoutStore(context) }
    // Loaded once; the MutableState itself is handed to DashboardCustomization, so its edits show
    // here when customizing ends.
    val layoutState = remember { mutableStateOf(layoutStore.load()) }
    var customizing by rememberSaveable { mutableStateOf(false) }
    // Read once when the screen enters composition; the values do not refresh while it stays
    // shown.
    val snapshot = remember { context.readWifiSnapshot() }
    // Each read of the connection goes into the network history.
    val history = remember { NetworkHistoryStore(context).append(snapshot.toHistoryEntry(devices?.size ?: 0)) }
    // Every change is saved at once; the store normalizes it.
    LaunchedEffect(layoutState.value) { layoutStore.save(layoutState.value) }

    // Returning early composes only the customization screen; customizing survives recreation, and
    // the layout is reloaded from the store.
    if (customizing) {
        DashboardCustomization(layoutState, onDone = { customizing = false })
        return
    }
    DiagnosticLazyScreen {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Dashboard", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { customizing = true }) { Text("Customize") }
            }
        }
        // Keyed by card id, which the lazy list needs to be unique; hidden cards are filtered out
        // but keep their place in the order.
        items(layoutState.value.cards.filter { it.visible }, key = { it.id }) { card ->
            val expanded = card.size == DashboardCardSize.EXPANDED
            // This card draws its own container, so it returns before DiagnosticCard; its branch
            // in the when below exists only to keep that when exhaustive.
            if (card.id == DashboardCardId.NETWORK_CHANGES) {
                NetworkChangeSummaryCard(history, compact = !expanded, onOpenHistory = { onOpenTool("Network History") })
                return@items
            }
            DiagnosticCard {
                Text(card.id.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (expanded) Text(card.id.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                when (card.id) {
                    DashboardCardId.OVERVIEW -> {
                        Text("${snapshot.connectionLabel} · ${snapshot.ssid}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        if (expanded) {
                            // A numeric speed such as "54" shows as "54 Mbps"; any other text is
                            // shown as it is.
                            DiagnosticValueRow("Link speed", snapshot.linkSpeed.toIntOrNull()?.let { "$it Mbps" } ?: snapshot.linkSpeed)
                            DiagnosticValueRow("Signal", snapshot.signalPercent)
                            DiagnosticValueRow("Frequency", snapshot.frequency)
                        }
                    }
                    DashboardCardId.QUICK_ACTIONS -> layoutState.value.favoriteActions.forEach { action ->
                        Button(onClick = { openQuickAction(action, onOpenTool, onOpenTab) }, modifier = Modifier.fillMaxWidth()) {
                            Text(action.label)
                        }
                    }
                    DashboardCardId.NETWORK_MAP -> NetworkMap(devices, if (expanded) 240 else 150)
                    DashboardCardId.LIVE_SNAPSHOT -> {
                        // "72%" parses to 72 and fills 0.72 of the bar; text that does not parse
                        // counts as 0.
                        val signal = snapshot.signalPercent.removeSuffix("%").toIntOrNull() ?: 0
                        val linkSpeed = snapshot.linkSpeed.toIntOrNull() ?: 0
                        val found = devices?.size ?: 0
                        DashboardLevel("Wi-Fi signal", "$signal%", signal / 100f, expanded)
                        // Link speed is scaled against 1000 Mbps and devices against 50, so 1200
                        // Mbps gives 1.2, which DashboardLevel clamps to a full bar.
                        DashboardLevel("Link speed", "$linkSpeed Mbps", linkSpeed / 1000f, expanded)
                        DashboardLevel("Devices found", found.toString(), found / 50f, expanded)
                    }
                    DashboardCardId.NETWORK_CHANGES -> Unit
                }
            }
        }
    }
}

/**
 * Each action maps to either a tool name or a tab index; these must match what the caller routes
 * on.
 */
private fun openQuickAction(action: DashboardQuickAction, onOpenTool: (String) -> Unit, onOpenTab: (Int) -> Unit) = when (action) {
    DashboardQuickAction.SPEED_TEST -> onOpenTool("Speed Test")
    DashboardQuickAction.SCAN_DEVICES -> onOpenTab(1)
    DashboardQuickAction.SMART_DIAGNOSTIC -> onOpenTab(3)
    DashboardQuickAction.WIFI_ANALYZER -> onOpenTool("Wi-Fi Analyzer")
    DashboardQuickAction.WEB_QUALITY -> onOpenTool("Web Quality")
    DashboardQuickAction.TRACEROUTE -> onOpenTool("Traceroute")
    DashboardQuickAction.TEST_HISTORY -> onOpenTool("Test History")
    DashboardQuickAction.CELLULAR_DIAGNOSTICS -> onOpenTool("Cellular")
}

@Composable
private fun DashboardLevel(label: String, value: String, level: Float, expanded: Boolean) {
    if (expanded) DiagnosticValueRow(label, value) else Text(label, fontSize = 12.sp)
    // Clamped so values above the scale fill the bar and negative ones leave it empty.
    LinearProgressIndicator({ level.coerceIn(0f, 1f) }, Modifier.fillMaxWidth().height(8.dp))
}

// The gateway in the middle and the other devices on a ring that turns slowly and follows a drag.
@Composable
private fun NetworkMap(devices: List<DiscoveredDevice>?, heightDp: Int) {
    if (devices == null) {
        Text("Scan from the Devices tab to draw the network map.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // One full linear turn every 60 seconds, repeating without end.
    val spin by rememberInfiniteTransition(label = "map").animateFloat(
        0f, 360f, infiniteRepeatable(tween(60_000, easing = LinearEasing)), label = "spin",
    )
    // Only horizontal drag counts, at 3 px per degree: a 90 px drag turns the ring 30 degrees.
    var dragAngle by remember { mutableFloatStateOf(0f) }
    val ringColor = MaterialTheme.colorScheme.outline
    val gatewayColor = MaterialTheme.colorScheme.primary
    val deviceColor = MaterialTheme.colorScheme.secondary
    val selfColor = MaterialTheme.colorScheme.tertiary
    // Gateways are left off the ring; the centre dot is drawn even when the list has no gateway.
    val ring = devices.filter { !it.isGateway }
    Canvas(
        Modifier.fillMaxWidth().height(heightDp.dp)
            .pointerInput(Unit) { detectDragGestures { _, drag -> dragAngle += drag.x / 3f } },
    ) {
        // The radius is the smaller side divided by 2.6, leaving a margin around the ring for the
        // 7 dp dots.
        val radius = size.minDimension / 2.6f
        drawCircle(ringColor, radius, center, style = Stroke(1.dp.toPx()))
        ring.forEachIndexed { index, device ->
            val angle = Math.toRadians((spin + dragAngle + index * 360.0 / ring.size).toDouble())
            val point = Offset(center.x + radius * cos(angle).toFloat(), center.y + radius * sin(angle).toFloat())
            drawLine(ringColor, center, point, 1.dp.toPx())
            drawCircle(if (device.isCurrentDevice) selfColor else deviceColor, 7.dp.toPx(), point)
        }
        drawCircle(gatewayColor, 13.dp.toPx(), center)
    }
    Text("${devices.size} devices · gateway in the middle", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

@Composable
private fun DashboardCustomization(layoutState: androidx.compose.runtime.MutableState<DashboardLayout>, onDone: () -> Unit) {
    DiagnosticLazyScreen {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Customize", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onDone) { Text("Done") }
            }
        }
        // Keyed by id so each row keeps its identity when a card moves.
        itemsIndexed(layoutState.value.cards, key = { _, card -> card.id }) { index, card ->
            with(DashboardCardItem(card, index, layoutState)) { invoke() }
        }
        item { Text("Quick actions", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // Toggling adds or removes the action, then normalization removes duplicates and sorts the
        // list, so favorites follow DashboardQuickActionOrder rather than toggle order.
        items(DashboardQuickAction.entries) { action ->
            val favorites = layoutState.value.favoriteActions
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(action.label, modifier = Modifier.weight(1f))
                Switch(
                    checked = action in favorites,
                    onCheckedChange = { on ->
                        layoutState.value = normalizeDashboardLayout(
                            layoutState.value.copy(favoriteActions = if (on) favorites + action else favorites - action),
                        )
                    },
                )
            }
        }
        // Replaces the whole layout with the given value; the LaunchedEffect in DashboardScreen
        // then saves it.
        item { DashboardCustomizationItemContent(onSave = { layoutState.value = it }) }
    }
}
