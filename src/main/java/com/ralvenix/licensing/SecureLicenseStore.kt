package com.ralvenix.licensing

import android.content.Context

/**
 * An app-private preferences file of its own; backup and device transfer leave it out, since the
 * token is bound to this device.
 */
class SecureLicenseStore(context: Context) {
    private val preferences = context.getSharedPreferences("nettally_license", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()
}
