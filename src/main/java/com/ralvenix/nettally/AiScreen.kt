/*
 * A chat screen that sends the user's questions to the configured model and lists each turn. The
 * config is read once and the chat rows appear only when config.isReady() is true. A send appends
 * the user's message, clears the draft and sets waiting. It then launches a coroutine that calls
 * sendLlmChat and appends the answer or stores the error before clearing waiting. The conversation
 * lives in remembered state, so it lasts only while this screen stays composed.
 */
package com.ralvenix.nettally

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AiScreen(onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition; settings changed elsewhere take effect only
    // after the screen is composed anew.
    val config = remember { AppPreferences(context).loadLlmConfig() }
    // Holds only user and assistant turns; the system message is never stored here and is
    // prepended per request.
    val messages = remember { mutableStateListOf<LlmMessage>() }
    var draft by remember { mutableStateOf("") }
    var waiting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    DiagnosticLazyScreen {
        item { Text("AI assistant", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 20.dp)) }
        item { Card { AiScreenColumnContent(config, onOpenSettings) } }
        // Without a ready config, only the heading and the settings card show, and the input,
        // history and error rows are left out.
        if (config.isReady()) {
            items(messages) { message ->
                DiagnosticCard {
                    Text(if (message.role == "user") "You" else "Assistant", fontWeight = FontWeight.Bold)
                    Text(message.content)
                }
            }
            item {
                // Input is disabled while a request runs, so the draft cannot change mid-send.
                OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth(), enabled = !waiting, label = { Text("Ask about your network") })
            }
            item {
                Button(
                    enabled = !waiting && draft.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        messages.add(LlmMessage("user", draft.trim()))
                        draft = ""
                        waiting = true
                        error = null
                        scope.launch {
                            // The system message is rebuilt on each send so it includes the newest
                            // saved tests; the whole conversation so far goes with it.
                            runCatching { sendLlmChat(config, listOf(diagnosticSystemMessage(context)) + messages) }
                                .onSuccess { messages.add(LlmMessage("assistant", it)) }
                                .onFailure { error = it.message ?: "The request failed." }
                            // Runs after either outcome, so the button is enabled again even when
                            // the request failed; a failed question stays in the list with no
                            // answer.
                            waiting = false
                        }
                    },
                ) { Text(if (waiting) "Waiting…" else "Send") }
            }
            // Shown below the input and only while the config is ready; the next send clears it.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        }
    }
}

/**
 * Tells the model its role and hands it the newest saved test summaries, one per line.
 */
private fun diagnosticSystemMessage(context: Context): LlmMessage = LlmMessage(
    "system",
    (listOf("You are a network-diagnostics assistant in NetTally. Recent tests on this device:") +
        DiagnosticTestHistoryStore(context).load().take(10).map { "${it.type.label} ${it.target}: ${it.summary}" })
        .joinToString("\n"),
)
