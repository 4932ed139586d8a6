package app.belnevex.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Menú desplegable unificado para toda la app: superficie del tema, esquinas
 * redondeadas y la misma elevación en todas las pantallas.
 */
@Composable
fun SoftMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Offset places the menu 6 dp below its anchor. Shape, colour and both elevations are fixed
    // here, so every caller's menu looks the same.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        offset = androidx.compose.ui.unit.DpOffset(0.dp, 6.dp),
        shape = RoundedCornerShape(22.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 14.dp,
        content = content
    )
}
