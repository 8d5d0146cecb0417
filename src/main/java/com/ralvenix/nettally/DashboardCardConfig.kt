/*
 * Per-card dashboard setting: which card, whether it shows, and its size.
 */
package com.ralvenix.nettally

data class DashboardCardConfig(
    val id: DashboardCardId,
    val visible: Boolean,
    val size: DashboardCardSize
)
