/*
 * Keeps user settings in one private SharedPreferences file, and each load reads the same key its
 * matching save writes. Loads never throw on bad or missing data: enum names fall back to a
 * default, the timeout is clamped, and missing strings become a default URL or empty.
 */
package com.ralvenix.nettally

import android.content.Context

class AppPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("nettally_preferences", Context.MODE_PRIVATE)
    /**
     * A missing key yields the SYSTEM name, and an unknown stored name makes valueOf throw, which
     * runCatching turns into SYSTEM.
     */
    fun loadThemeMode(): ThemeMode = runCatching { ThemeMode.valueOf(preferences.getString("theme_mode", ThemeMode.SYSTEM.name)!!) }
        .getOrDefault(ThemeMode.SYSTEM)
    fun saveThemeMode(mode: ThemeMode) = preferences.edit().putString("theme_mode", mode.name).apply()
    /**
     * Clamped on both load and save, so a stored 50 reads back as 100 and 5000 as 1000.
     */
    fun loadScanTimeout(): Int = preferences.getInt("scan_timeout_ms", 300).coerceIn(100, 1000)
    fun saveScanTimeout(value: Int) = preferences.edit().putInt("scan_timeout_ms", value.coerceIn(100, 1000)).apply()
    fun loadSpeedTestServer(): String = preferences.getString("speed_test_server", null) ?: "https://speed.cloudflare.com"
    fun saveSpeedTestServer(baseUrl: String) = preferences.edit().putString("speed_test_server", baseUrl.trim()).apply()
    /**
     * An unknown protocol name falls back to OPENAI, LlmConfig's default.
     */
    fun loadLlmConfig(): LlmConfig = LlmConfig(
        protocol = runCatching { LlmProtocol.valueOf(preferences.getString("llm_protocol", null)!!) }.getOrDefault(LlmProtocol.OPENAI),
        baseUrl = preferences.getString("llm_base_url", null).orEmpty(),
        apiKey = preferences.getString("llm_api_key", null).orEmpty(),
        model = preferences.getString("llm_model", null).orEmpty()
    )
    fun saveLlmConfig(config: LlmConfig) = preferences.edit()
        .putString("llm_protocol", config.protocol.name)
        .putString("llm_base_url", config.baseUrl.trim())
        .putString("llm_api_key", config.apiKey.trim())
        .putString("llm_model", config.model.trim())
        .apply()
}
