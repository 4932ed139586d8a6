/*
 * Draws one cell of a lazy tab grid: a 120dp rounded card showing the string at index i,
 * highlighted when i equals curTab's value. A tap on the card runs a handler built from
 * SwitchTabAction, and a tap on a ✕ glyph runs one built from CloseTabAction. Each handler
 * receives the browser holder, the index, the activity and the shared mutable states, which this
 * class only passes along and never writes.
 */
package app.belnevex.vault.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.web.BrowserHolder

/**
 * Holds the tab strings and the shared states once, so the grid can draw each cell from only its
 * scope and position.
 */
internal class TabGridItem(
    private val items: List<String>,
    private val holder: BrowserHolder,
    private val activity: FragmentActivity,
    private val curTab: State<Int>,
    private val web: MutableState<WebView?>,
    private val home: MutableState<Boolean>,
    private val addressDirty: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val tabsOpen: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance can be called like a function, for example item(scope, i) inside
     * the grid's item content.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // Throws IndexOutOfBoundsException if i is outside items, so the grid's item count must
        // match items.size.
        val s = items[i]
        // Reading curTab.value here makes the cell recompose when the current tab changes; for
        // example, curTab 3 highlights only the card with i 3.
        val active = i == curTab.value
        // Padding comes after clickable, so the click and ripple cover the whole card, including
        // its 10dp inner margin.
        Column(
            Modifier
                .fillMaxWidth(1f)
                .height(120.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .border(
                    if (active) 2.dp else 1.dp,
                    if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                    RoundedCornerShape(16.dp),
                )
                .then(Modifier.clickable(
                onClick = remember(holder, i, activity) {
                    // Keyed on holder, i and activity, so the same handler object survives
                    // recompositions until one of those three changes.
                    SwitchTabAction(holder, i, activity, web, home, addressDirty, address, tabsOpen)
                }
            ))
                .padding(10.dp),
        ) {
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the title all the row width the ✕ doesn't need, so long titles
                // wrap up to two lines instead of pushing the ✕ out.
                Text(
                    s,
                    Modifier.weight(1f),
                    color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    maxLines = 2,
                )
                // The ✕ has its own clickable, so a tap on it is handled here rather than by the
                // card's handler.
                Text(
                    "✕",
                    Modifier
                        .then(Modifier.clickable(
                    onClick = remember(holder, i, activity) {
                        // Unlike the card's action, this one gets no tabsOpen state.
                        CloseTabAction(holder, i, activity, web, home, addressDirty, address)
                    }
                ))
                        .padding(4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 18.sp,
                )
            }
        }
    }

}
