/*
 * Persists the dashboard layout as one JSON string in private shared preferences and rebuilds it
 * on load. load parses cards and favorite actions, skips entries whose enum names no longer match,
 * and passes the result through normalizeDashboardLayout. save normalizes first and then writes
 * enum names back. Any exception while loading yields defaultDashboardLayout() instead.
 */
package com.ralvenix.nettally

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DashboardLayoutStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): DashboardLayout {
        return runCatching {
            // When nothing has been saved yet, load returns the default layout without parsing.
            val raw = preferences.getString(KEY_LAYOUT, null) ?: return defaultDashboardLayout()
            val json = JSONObject(raw)
            val cardsJson = json.optJSONArray("cards") ?: JSONArray()
            val cards = buildList {
                for (index in 0 until cardsJson.length()) {
                    val item = cardsJson.getJSONObject(index)
                    // A missing or unknown card id drops only that card; continue works here
                    // because buildList takes an inline lambda.
                    val id = runCatching {
                        DashboardCardId.valueOf(item.getString("id"))
                    }.getOrNull() ?: continue
                    add(
                        DashboardCardConfig(
                            id = id,
                            visible = item.optBoolean("visible", true),
                            size = runCatching {
                                // optString gives an empty string for a missing size, which
                                // valueOf rejects, so that card falls back to COMPACT.
                                DashboardCardSize.valueOf(item.optString("size"))
                            }.getOrDefault(DashboardCardSize.COMPACT),
                        )
                    )
                }
            }
            val actionsJson = json.optJSONArray("favoriteActions") ?: JSONArray()
            val actions = buildList {
                for (index in 0 until actionsJson.length()) {
                    // Unknown action names are skipped rather than failing the whole layout.
                    add(runCatching { DashboardQuickAction.valueOf(actionsJson.getString(index)) }.getOrNull() ?: continue)
                }
            }
            normalizeDashboardLayout(DashboardLayout(cards, actions))
        }.getOrElse { defaultDashboardLayout() }
    }

    fun save(layout: DashboardLayout) {
        val normalized = normalizeDashboardLayout(layout)
        val cards = JSONArray().apply {
            normalized.cards.forEach { card ->
                put(
                    JSONObject()
                        .put("id", card.id.name)
                        .put("visible", card.visible)
                        .put("size", card.size.name)
                )
            }
        }
        val actions = JSONArray().apply {
            normalized.favoriteActions.forEach { put(it.name) }
        }
        // apply() writes asynchronously, but later reads through these preferences see the change
        // at once.
        preferences.edit()
            .putString(KEY_LAYOUT, JSONObject().put("cards", cards).put("favoriteActions", actions).toString())
            .apply()
    }

    companion object {
        const val PREFS_NAME = "nettally_dashboard_layout"
        private const val KEY_LAYOUT = "layout"
    }
}
