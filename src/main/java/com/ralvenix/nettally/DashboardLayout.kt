/*
 * Dashboard state pairing per-card settings with favorite quick actions.
 */
package com.ralvenix.nettally

data class DashboardLayout(
    val cards: List<DashboardCardConfig>,
    val favoriteActions: List<DashboardQuickAction>,
)
