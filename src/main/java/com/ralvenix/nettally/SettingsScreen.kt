/*
 * Edits app settings, each saved to AppPreferences in its own way. The theme only calls back to
 * the caller. The scan timeout is saved when a slider drag ends, and the speed-test server is
 * saved on every keystroke. The AI provider fields are held only in local state until Save
 * provider validates them and writes them all at once. Every value starts from what the
 * preferences hold when the screen is first composed.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun SettingsScreen(themeMode: ThemeMode, onThemeChange: (ThemeMode) -> Unit) {
    val context = LocalContext.current
    // Created once per composition lifetime. Every load and save on this screen goes through this
    // single instance.
    val preferences = remember { AppPreferences(context) }
    // The slider works in floats, while preferences store a whole number of milliseconds.
    // Conversion happens on load here and on save below.
    var scanTimeout by remember { mutableFloatStateOf(preferences.loadScanTimeout().toFloat()) }
    var speedServer by remember { mutableStateOf(preferences.loadSpeedTestServer()) }
    // Loaded once, so the four provider fields start from the saved config. Unsaved edits are lost
    // if the screen leaves composition.
    val savedConfig = remember { preferences.loadLlmConfig() }
    var protocol by remember { mutableStateOf(savedConfig.protocol) }
    var baseUrl by remember { mutableStateOf(savedConfig.baseUrl) }
    var model by remember { mutableStateOf(savedConfig.model) }
    var apiKey by remember { mutableStateOf(savedConfig.apiKey) }
    // Stays null until the first save attempt. After that it holds the latest outcome until the
    // next attempt.
    var providerMessage by remember { mutableStateOf<String?>(null) }
    var providerError by remember { mutableStateOf(false) }

    DiagnosticLazyScreen {
        item { Text("Settings", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 20.dp)) }
        item {
            DiagnosticCard {
                Text("Theme", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is drawn as selected only when its mode matches the themeMode the
                    // caller passes in. A click changes nothing locally and waits for the caller
                    // to pass the new mode back.
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = themeMode == mode,
                            onClick = { onThemeChange(mode) },
                            label = { Text(mode.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }) },
                        )
                    }
                }
            }
        }
        item {
            DiagnosticCard {
                Text("Scan timeout: ${scanTimeout.toInt()} ms", fontWeight = FontWeight.Bold)
                // With 17 steps, the range 100 to 1000 is split into 18 gaps of 50 ms. The slider
                // stops at 100, 150, and so on up to 1000.
                Slider(
                    value = scanTimeout,
                    onValueChange = { scanTimeout = it },
                    valueRange = 100f..1000f,
                    steps = 17,
                    onValueChangeFinished = { preferences.saveScanTimeout(scanTimeout.toInt()) },
                )
            }
        }
        item {
            DiagnosticCard {
                Text("Speed-test server", fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = speedServer,
                    onValueChange = { speedServer = it; preferences.saveSpeedTestServer(it) },
                    label = { Text("Base URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item {
            DiagnosticCard {
                Text("AI provider", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LlmProtocol.entries.forEach { entry ->
                        FilterChip(selected = protocol == entry, onClick = { protocol = entry }, label = { Text(entry.label) })
                    }
                }
                OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Provider base URL") }, singleLine = true)
                OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
                // The mask only affects how the key is drawn. The state still holds the key in
                // plain text.
                OutlinedTextField(
                    apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("API key") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                Button(
                    onClick = {
                        val config = LlmConfig(protocol, baseUrl, apiKey, model)
                        val problem = config.validationError()
                        // Only a config without a validation error is saved.
                        if (problem == null) preferences.saveLlmConfig(config)
                        providerMessage = problem ?: "Provider saved."
                        providerError = problem != null
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save provider") }
                // The message colour follows the error flag set in the same click.
                providerMessage?.let {
                    Text(it, color = if (providerError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary)
                }
            }
        }
        item { LicenseSettingsCard() }
    }
}
