/*
 * Lists the five dashboard cards, each carrying a short title label and a one-sentence description
 * of what that card displays.
 */
package com.ralvenix.nettally

enum class DashboardCardId(val label: String, val description: String) {
    OVERVIEW("Connection overview", "Link speed, connection state, signal, and frequency"),
    QUICK_ACTIONS("Quick actions", "Your favorite one-tap diagnostics"),
    NETWORK_MAP("Network map", "Animated, rotatable view of devices discovered on the local network"),
    LIVE_SNAPSHOT("Live snapshot", "At-a-glance Wi-Fi, signal, link, and device levels"),
    NETWORK_CHANGES("What changed?", "Latest meaningful network-history comparison")
}
