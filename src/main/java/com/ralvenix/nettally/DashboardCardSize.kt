/*
 * Two card sizes, each paired with a capitalized display label.
 */
package com.ralvenix.nettally

enum class DashboardCardSize(val label: String) {
    COMPACT("Compact"),
    EXPANDED("Expanded")
}
