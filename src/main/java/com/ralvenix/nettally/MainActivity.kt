/*
 * Hosts the app's single Compose screen, where a five-tab bottom bar switches the content between
 * dashboard, devices, diagnostics, AI and settings screens. The tab index and open diagnostic tool
 * name are kept in saved state, while the theme mode is loaded from AppPreferences and saved back
 * whenever Settings changes it. The latest scan lives in one state holder that Devices receives
 * whole and Dashboard reads by value. Opening a tool from the Dashboard moves to the Diagnose tab
 * first, which then shows either that tool or the list of tools.
 */
package com.ralvenix.nettally

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Only sets the Compose content; navigation state lives in MainActivityScreen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityScreen() }
    }
}

/**
 * List order defines the tab indices: 0 Dashboard, 1 Devices, 2 Diagnose, 3 AI, 4 Settings. The
 * when below and openTool's tab = 2 rely on this order.
 */
private val NAV_ITEMS = listOf(
    NavItem("Dashboard", Icons.Rounded.Dashboard),
    NavItem("Devices", Icons.Rounded.Devices),
    NavItem("Diagnose", Icons.Rounded.NetworkCheck),
    NavItem("AI", Icons.Outlined.AutoAwesome),
    NavItem("Settings", Icons.Rounded.Settings),
)

/**
 * Each name must match a case in DiagnoseScreen's when; a name without a case falls to else and
 * shows the list again.
 */
private val DIAGNOSE_TOOLS = listOf(
    "Ping", "DNS Lookup", "Speed Test", "Wi-Fi Analyzer", "Traceroute", "Web Quality", "Test History", "Cellular", "Network History",
)

@Composable
fun MainActivityScreen() {
    val context = LocalContext.current
    // remember keeps one AppPreferences for the composition instead of creating one on each
    // recomposition.
    val preferences = remember { AppPreferences(context) }
    // Plain remember, so a recreated composition reloads the mode from preferences, which stays
    // current because every change is saved there.
    var themeMode by remember { mutableStateOf(preferences.loadThemeMode()) }
    // Kept in saved state, so the selected tab survives configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The open Diagnose tool, or null for the list.
    var tool by rememberSaveable { mutableStateOf<String?>(null) }
    // The latest scan's devices, null before any scan; the Dashboard's map and history read them.
    val scannedDevices = remember { mutableStateOf<List<DiscoveredDevice>?>(null) }
    // Both state writes happen in one event, so Diagnose opens straight into the tool;
    // openTool("Ping") shows PingScreen.
    val openTool = { name: String -> tab = 2; tool = name }

    NetTallyTheme(themeMode) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Tapping any tab, even the current one, clears tool, so returning to Diagnose
                    // shows the list.
                    NAV_ITEMS.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index; tool = null },
                            icon = { Icon(item.icon, null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Any index past 3 falls to Settings.
                when (tab) {
                    // Dashboard gets only the current list, not the holder, and onOpenTab lets it
                    // switch tabs by index.
                    0 -> DashboardScreen(scannedDevices.value, openTool, onOpenTab = { tab = it })
                    // Devices receives the MutableState itself, so it can replace the scan that
                    // Dashboard then reads.
                    1 -> DevicesScreen(scannedDevices)
                    2 -> DiagnoseScreen(tool, onOpen = { tool = it }, onBack = { tool = null })
                    // Index 4 is the Settings tab.
                    3 -> AiScreen(onOpenSettings = { tab = 4 })
                    else -> SettingsScreen(themeMode, onThemeChange = { themeMode = it; preferences.saveThemeMode(it) })
                }
            }
        }
    }
}

/**
 * Routes on the tool name: a known name shows that tool with onBack to clear it, and null or any
 * other string shows the list, where each card calls onOpen.
 */
@Composable
private fun DiagnoseScreen(tool: String?, onOpen: (String) -> Unit, onBack: () -> Unit) {
    when (tool) {
        "Ping" -> PingScreen(onBack)
        "DNS Lookup" -> DnsLookupScreen(onBack)
        "Speed Test" -> SpeedTestScreen(onBack)
        "Wi-Fi Analyzer" -> WifiAnalyzerScreen(onBack)
        "Traceroute" -> TracerouteScreen(onBack)
        "Web Quality" -> WebQualityScreen(onBack)
        "Test History" -> DiagnosticTestHistoryScreen(onBack)
        "Cellular" -> CellularDiagnosticsScreen(onBack)
        "Network History" -> NetworkHistoryScreen(onBack)
        else -> DiagnosticLazyScreen {
            item { Text("Diagnose", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 20.dp)) }
            // DIAGNOSE_TOOLS order sets the card order.
            items(DIAGNOSE_TOOLS) { name ->
                Card(onClick = { onOpen(name) }) { ListItem(headlineContent = { Text(name) }) }
            }
        }
    }
}
