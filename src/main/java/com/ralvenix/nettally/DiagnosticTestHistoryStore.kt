/*
 * Keeps diagnostic results as a JSON array in private shared preferences, read back newest first
 * and capped at MAX_ENTRIES. record reads the current list with load, merges the new result
 * through boundedDiagnosticHistory, writes it with save and returns what it wrote. clear removes
 * the stored key, after which load falls back to an empty array.
 */
package com.ralvenix.nettally

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticTestHistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): List<DiagnosticTestResult> {
        // Any failure here discards the whole history as an empty list, not just one entry.
        // Examples are a stored type outside DiagnosticTestType or a missing recordedAt.
        return runCatching {
            val array = JSONArray(preferences.getString(KEY_RESULTS, "[]"))
            // The list is sorted by recordedAt, newest first, and cut to MAX_ENTRIES, so 150
            // stored entries load as the newest 100.
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val metricsJson = item.optJSONObject("metrics") ?: JSONObject()
                    // Metric values come back as strings, matching the string map that save
                    // writes.
                    val metrics = buildMap {
                        metricsJson.keys().forEach { key ->
                            put(key, metricsJson.optString(key))
                        }
                    }
                    // An unrecognized status reads as SUCCESS, and a blank networkName becomes
                    // null, undoing save's empty-string encoding.
                    add(
                        DiagnosticTestResult(
                            type = DiagnosticTestType.valueOf(item.getString("type")),
                            recordedAt = item.getLong("recordedAt"),
                            target = item.optString("target"),
                            status = runCatching { DiagnosticTestStatus.valueOf(item.getString("status")) }
                                .getOrDefault(DiagnosticTestStatus.SUCCESS),
                            summary = item.optString("summary"),
                            metrics = metrics,
                            network = DiagnosticNetworkContext(
                                transport = item.optString("transport", "Unknown"),
                                networkName = item.optString("networkName").takeIf { it.isNotBlank() },
                            ),
                        )
                    )
                }
            }.sortedByDescending { it.recordedAt }.take(MAX_ENTRIES)
        }.getOrDefault(emptyList())
    }

    fun record(result: DiagnosticTestResult): List<DiagnosticTestResult> {
        val next = boundedDiagnosticHistory(load(), result)
        save(next)
        return next
    }

    /**
     * Removing the key makes the next load parse the default "[]" and return an empty list.
     */
    fun clear() {
        preferences.edit().remove(KEY_RESULTS).apply()
    }

    private fun save(results: List<DiagnosticTestResult>) {
        val array = JSONArray()
        results.forEach { result ->
            val metrics = JSONObject()
            result.metrics.forEach { (key, value) -> metrics.put(key, value) }
            array.put(
                JSONObject()
                    .put("type", result.type.name)
                    .put("recordedAt", result.recordedAt)
                    .put("target", result.target)
                    .put("status", result.status.name)
                    .put("summary", result.summary)
                    .put("metrics", metrics)
                    .put("transport", result.network.transport)
                    .put("networkName", result.network.networkName ?: "")
            )
        }
        // apply() commits asynchronously, so record can return before the write reaches disk.
        preferences.edit().putString(KEY_RESULTS, array.toString()).apply()
    }

    companion object {
        const val PREFS_NAME = "nettally_test_history"
        private const val KEY_RESULTS = "results"
        const val MAX_ENTRIES = 100
    }
}
