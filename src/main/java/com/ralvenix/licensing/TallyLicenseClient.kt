/*
 * Activates and refreshes a signed license entitlement with a remote server and caches it on the
 * device. Each request posts JSON with the product key and a per-installation ID held in
 * SecureLicenseStore. The returned token is stored only after LicenseTokenVerifier accepts it for
 * this product, and is then turned into a LicenseState. currentState re-verifies the cached token
 * offline, so a token that no longer verifies gives null. refresh needs an earlier successful
 * activate, because it sends the stored token.
 */
package com.ralvenix.licensing

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.Result
import kotlin.text.Regex
import org.json.JSONObject

class TallyLicenseClient(context: Context, baseUrl: String, private val productKey: String, publicKeyPem: String) {
    private val store = SecureLicenseStore(context)
    private val verifier = LicenseTokenVerifier(publicKeyPem)
    private val endpoint = baseUrl.trimEnd('/')
    /**
     * The installation ID is generated on first construction and reused afterwards, so activate
     * and refresh report the same device.
     */
    private val deviceId: String = store.get(DEVICE_ID) ?: UUID.randomUUID().toString().also { store.put(DEVICE_ID, it) }

    /** Cached state or null. */
    fun currentState(): LicenseState? = store.get(TOKEN)?.let { parseState(it, online = false) }

    /**
     * A blank key, network error, non-2xx status or unverifiable token all come back as a failed
     * Result rather than a thrown exception.
     */
    fun activate(licenseKey: String, appVersion: String): Result<LicenseState> = runCatching {
        require(licenseKey.isNotBlank()) { "Enter a license key." }
        val response = post("/api/v1/activate", JSONObject()
            .put("licenseKey", licenseKey.trim())
            .put("productKey", productKey)
            .put("deviceId", deviceId)
            .put("deviceLabel", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("appVersion", appVersion))
        saveVerified(response.getString("token"), online = true)
    }

    fun refresh(appVersion: String): Result<LicenseState> = runCatching {
        val token = store.get(TOKEN) ?: error("No activated license.")
        val response = post("/api/v1/refresh", JSONObject()
            .put("token", token)
            .put("productKey", productKey)
            .put("deviceId", deviceId)
            .put("appVersion", appVersion))
        saveVerified(response.getString("token"), online = true)
    }

    fun clearActivation() {
        store.remove(TOKEN)
    }

    /**
     * When verification fails, nothing is written, so any previously cached token stays in place.
     */
    private fun saveVerified(token: String, online: Boolean): LicenseState =
        parseState(token, online)?.also { store.put(TOKEN, token) }
            ?: error("Server returned an invalid signed entitlement.")

    private fun parseState(token: String, online: Boolean): LicenseState? {
        val claims = verifier.verify(token, productKey) ?: return null
        val features = claims.optJSONObject("features") ?: JSONObject()
        return LicenseState(
            plan = claims.optString("plan", "free"),
            features = features.keys().asSequence()
                .filter { features.opt(it) == true }
                .map(::normalizeFeatureKey).toSet(),
            expiresAtEpochSeconds = claims.getLong("exp"),
            online = online,
        )
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(endpoint + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response is handled like any other non-2xx
            // status.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "NetTally-Android/$productKey")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // A null errorStream becomes an empty string, which fails JSON parsing and reports the
            // unreadable-response message with the status.
            val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(responseText) }.getOrElse {
                error("License server returned an unreadable response (HTTP $status).")
            }
            if (status !in 200..299) error(json.optString("error", "License server error (HTTP $status)."))
            return json
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TOKEN = "entitlement_token"
        const val DEVICE_ID = "installation_id"
    }
}

/**
 * Inserts an underscore before an uppercase letter that follows a lowercase letter or digit, then
 * lowercases, so "offlineMode2X" becomes "offline_mode2_x" and snake_case keys pass through
 * unchanged.
 */
private fun normalizeFeatureKey(value: String): String =
    value.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
