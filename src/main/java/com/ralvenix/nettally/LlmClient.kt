/*
 * Provides sendLlmChat, which builds the JSON body for the configured protocol and posts it with
 * HttpURLConnection on the IO dispatcher. It then reads the answer text from the first choice or
 * first content block, so callers may call it from the main thread.
 */
package com.ralvenix.nettally

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the conversation to the configured provider and returns the answer's text. System messages
 * go in the messages list (OpenAI) or the system field (Anthropic). A non-2xx answer throws with
 * the error message of its body when there is one.
 */
suspend fun sendLlmChat(config: LlmConfig, messages: List<LlmMessage>): String = withContext(Dispatchers.IO) {
    val base = config.baseUrl.trim().trimEnd('/')
    fun turns(list: List<LlmMessage>) = JSONArray(list.map { JSONObject().put("role", it.role).put("content", it.content) })
    val (path, body) = when (config.protocol) {
        LlmProtocol.OPENAI -> "/chat/completions" to JSONObject()
            .put("model", config.model.trim())
            .put("messages", turns(messages))
        // All system messages are joined with a blank line; with none, an empty system field is
        // still sent.
        LlmProtocol.ANTHROPIC -> "/v1/messages" to JSONObject()
            .put("model", config.model.trim())
            .put("max_tokens", 1024)
            .put("system", messages.filter { it.role == "system" }.joinToString("\n\n") { it.content })
            .put("messages", turns(messages.filter { it.role != "system" }))
    }
    val connection = URL(base + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        // Connecting may take 15 seconds and each read 60 seconds before a timeout exception ends
        // the call.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        when (config.protocol) {
            LlmProtocol.OPENAI -> connection.setRequestProperty("Authorization", "Bearer ${config.apiKey.trim()}")
            LlmProtocol.ANTHROPIC -> {
                connection.setRequestProperty("x-api-key", config.apiKey.trim())
                connection.setRequestProperty("anthropic-version", "2023-06-01")
            }
        }
        // Writing the body sends the request; Kotlin's toByteArray encodes it as UTF-8.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        // The error stream can be null, which leaves the text empty.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            // An error given as an object yields its message and any other error value yields its
            // text. For a 401 with {"error":{"message":"bad key"}} this throws "bad key"; a body
            // that does not parse falls back to the HTTP status message.
            val message = runCatching {
                when (val error = JSONObject(text).get("error")) {
                    is JSONObject -> error.getString("message")
                    else -> error.toString()
                }
            }.getOrNull()
            error(message ?: "The provider answered HTTP $status.")
        }
        val json = JSONObject(text)
        when (config.protocol) {
            // Only the first choice or block is read; a missing field throws a JSON exception to
            // the caller.
            LlmProtocol.OPENAI -> json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
            LlmProtocol.ANTHROPIC -> json.getJSONArray("content").getJSONObject(0).getString("text")
        }
    } finally {
        // Runs on every path, including after a thrown error.
        connection.disconnect()
    }
}
