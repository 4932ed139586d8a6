package app.belnevex.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one filter button: the first value is matched against filterState, the second is shown.
 */
private class LibStageFilterItem(
    private val items: List<Pair<String, String>>,
    private val filterState: MutableState<String>,
) {
    @Composable
    fun invoke(index: Int) {
        val (key, label) = items[index]
        val selected = filterState.value == key
        val text = if (selected) "● $label" else label
        // Keyed only on key, so filterState is the one captured when first remembered.
        val onClick = remember(key) { LibStageFilterItemClick(key, filterState) }
        TvButton(text, selected = selected, fontSize = 15, onClick = onClick)
    }
}

/** Tapping a filter button selects its key. */
private class LibStageFilterItemClick(
    private val key: String,
    private val filterState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filterState.value = key
    }
}
