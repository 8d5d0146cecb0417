/*
 * Renders one card's row in a lazy-list dashboard layout editor and turns the editor's visibility,
 * size and move callbacks into writes to the shared layout state. Each callback reads the current
 * layout when it runs, rebuilds the card list and stores a new layout copy in layoutState. The
 * move buttons are enabled by comparing this card's index against the current list bounds.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DashboardCardItem(
    private val config: DashboardCardConfig,
    private val index: Int,
    private val layoutState: MutableState<DashboardLayout>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val canMoveUp = index > 0
        // With three cards lastIndex is 2, so the card at index 2 gets no move-down, and index 0
        // gets no move-up.
        val canMoveDown = index < layoutState.value.cards.lastIndex
        // Keyed on layoutState and config, so the lambda is rebuilt only when either changes; it
        // reads layoutState.value when called, so edits start from the latest layout.
        val onVisibleChange = remember(layoutState, config) {
            { visible: Boolean ->
                layoutState.value = layoutState.value.copy(
                    cards = layoutState.value.cards.map {
                        // Matching by id leaves every other card as it was.
                        if (it.id == config.id) it.copy(visible = visible) else it
                    }
                )
            }
        }
        val onSizeChange = remember(layoutState, config) {
            { size: DashboardCardSize ->
                layoutState.value = layoutState.value.copy(
                    cards = layoutState.value.cards.map {
                        if (it.id == config.id) it.copy(size = size) else it
                    }
                )
            }
        }
        val onMoveUp = remember(layoutState, config) {
            {
                layoutState.value = layoutState.value.copy(
                    cards = layoutState.value.cards.moveDashboardCard(config.id, -1)
                )
            }
        }
        val onMoveDown = remember(layoutState, config) {
            {
                layoutState.value = layoutState.value.copy(
                    cards = layoutState.value.cards.moveDashboardCard(config.id, 1)
                )
            }
        }
        DashboardCardEditor(
            config = config,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            onVisibleChange = onVisibleChange,
            onSizeChange = onSizeChange,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown
        )
    }
}
