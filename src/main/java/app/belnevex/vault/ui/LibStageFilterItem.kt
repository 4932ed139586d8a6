package app.belnevex.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlin.Pair

/**
 * Draws one filter button: the first value is matched against filterState, the second is shown.
 */
private class LibStageFilterItem(
    private val items: List<Pair<String, String>>,
    private val filterState: MutableState<String>,
) {
    @Composable
    fun invoke(p1: Int) {
        val pair = items.get(p1)
        val s = pair.component1()
        val s1 = pair.component2()
        val selected = filterState.value == s
        val text = if (selected) "● $s1" else s1
        // Keyed only on s, so filterState is the one captured when first remembered.
        val onclick = remember(s) { LibStageFilterItemOnclick(s, filterState) }
        TvButton(text, selected = selected, fontSize = 15, onClick = onclick)
    }
}

/** Tapping a filter button selects its key. */
private class LibStageFilterItemOnclick(
    private val key: String,
    private val filterState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filterState.value = key
    }
}
