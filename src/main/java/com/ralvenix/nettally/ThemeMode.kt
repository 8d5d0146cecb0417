package com.ralvenix.nettally

/**
 * Saved by name in AppPreferences; SYSTEM follows the device's night mode.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
