/*
 * Content lambda shaped as a RowScope function, so it can be passed wherever a row content slot is
 * expected. The scope goes unused, and long labels wrap to at most two lines at 12sp before ending
 * in an ellipsis.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private class OutlinedButtonLabel(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            label,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
