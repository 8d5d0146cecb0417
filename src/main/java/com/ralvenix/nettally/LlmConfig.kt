/*
 * Holds the settings for reaching a language-model provider and checks them before use.
 * validationError runs its checks in a fixed order and returns the first failing message, or null
 * once all pass, and isReady only tests for that null.
 */
package com.ralvenix.nettally

import java.net.URI
import java.util.Locale

data class LlmConfig(
    val protocol: LlmProtocol = LlmProtocol.OPENAI,
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = ""
) {
    /**
     * URL checks come before the model and key checks, so a config with both a bad URL and a blank
     * key reports the URL.
     */
    fun validationError(): String? {
        if (baseUrl.isBlank()) return "Enter a base URL."
        // A string that URI cannot parse is caught here and turned into a message instead of
        // throwing.
        val uri = runCatching { URI(baseUrl.trim()) }.getOrNull() ?: return "Enter a valid base URL."
        if (uri.host.isNullOrBlank()) return "The base URL needs a host name."
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) return "The base URL cannot contain credentials, a query, or a fragment."
        val secure = uri.scheme.equals("https", ignoreCase = true)
        val localDevelopment = uri.scheme.equals("http", ignoreCase = true) &&
            uri.host.lowercase(Locale.ROOT) in setOf("localhost", "127.0.0.1", "10.0.2.2")
        if (!secure && !localDevelopment) return "Use HTTPS. Plain HTTP is allowed only for localhost and the Android emulator host."
        if (model.isBlank()) return "Enter the model ID exposed by your provider."
        if (apiKey.isBlank()) return "Enter an API key."
        return null
    }

    /**
     * Recomputed on every call, so it always reflects the current fields.
     */
    fun isReady(): Boolean = validationError() == null
}
