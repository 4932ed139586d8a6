/*
 * Row content lambda that shows the label after a fixed prefix at 12sp. Because the prefix eats
 * into the width, long labels reach the two-line limit sooner and get cut off with an ellipsis.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private class PrimaryLabelText(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            "Основное: $label",
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
