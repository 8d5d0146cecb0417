package com.ralvenix.nettally

import java.util.Collections

/**
 * Every card in declaration order and visible, the overview expanded and the rest compact.
 */
fun defaultDashboardLayout(): DashboardLayout = DashboardLayout(
    cards = DashboardCardId.entries.map {
        DashboardCardConfig(it, true, if (it == DashboardCardId.OVERVIEW) DashboardCardSize.EXPANDED else DashboardCardSize.COMPACT)
    },
    favoriteActions = listOf(
        DashboardQuickAction.SPEED_TEST,
        DashboardQuickAction.SCAN_DEVICES,
        DashboardQuickAction.SMART_DIAGNOSTIC,
        DashboardQuickAction.WIFI_ANALYZER,
    ),
)

/**
 * The first card with an id wins; ids the layout lacks are appended as in the default layout.
 */
fun normalizeDashboardLayout(layout: DashboardLayout): DashboardLayout {
    val cards = layout.cards.distinctBy { it.id }
    return DashboardLayout(
        cards = cards + defaultDashboardLayout().cards.filter { card -> cards.none { it.id == card.id } },
        favoriteActions = layout.favoriteActions.distinct().sortedWith(DashboardQuickActionOrder()),
    )
}

/**
 * Swaps the card with the one delta places away; out of range or an unknown id leaves the list as
 * it is.
 */
fun List<DashboardCardConfig>.moveDashboardCard(id: DashboardCardId, delta: Int): List<DashboardCardConfig> {
    val from = indexOfFirst { it.id == id }
    if (from < 0 || from + delta !in indices) return this
    return toMutableList().also { Collections.swap(it, from, from + delta) }
}
