/*
 * Renders one integer choice as a button that stores its value in shared state and shows as
 * selected while that state matches.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

private class PlanDialogItemContent(
    private val items: List<Int>,
    private val first: FocusRequester?,
    private val sec: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        TvButton(
            value.toString(),
            selected = sec.value == value,
            // The entry for 3 takes the initial focus.
            focusRequester = if (value == 3) first else null,
            onClick = remember(value) { { sec.value = value } },
        )
    }
}
