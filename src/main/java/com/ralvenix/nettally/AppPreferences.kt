package com.ralvenix.nettally

import android.content.Context

class AppPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("nettally_preferences", Context.MODE_PRIVATE)
    /**
     * A stored name that is not a ThemeMode makes valueOf throw, falling back to SYSTEM.
     */
    fun loadThemeMode(): ThemeMode = runCatching { ThemeMode.valueOf(preferences.getString("theme_mode", ThemeMode.SYSTEM.name)!!) }
        .getOrDefault(ThemeMode.SYSTEM)
    fun saveThemeMode(mode: ThemeMode) = preferences.edit().putString("theme_mode", mode.name).apply()
    /**
     * Also clamped on read, so a stored 50 loads as 100.
     */
    fun loadScanTimeout(): Int = preferences.getInt("scan_timeout_ms", 300).coerceIn(100, 1000)
    fun saveScanTimeout(value: Int) = preferences.edit().putInt("scan_timeout_ms", value.coerceIn(100, 1000)).apply()
}
