/*
 * Sorts quick actions by their declaration position in the enum, so earlier entries come first.
 */
package com.ralvenix.nettally

internal class DashboardQuickActionOrder : Comparator<DashboardQuickAction> {
    override fun compare(a: DashboardQuickAction, b: DashboardQuickAction): Int =
        compareValues(DashboardQuickAction.entries.indexOf(a), DashboardQuickAction.entries.indexOf(b))
}
