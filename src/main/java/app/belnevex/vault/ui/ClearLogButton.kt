/*
 * Button that clears the browser log by assigning a fresh empty list to holder.log, so any earlier
 * entries are dropped in a single replacement.
 */
package app.belnevex.vault.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import app.belnevex.vault.web.BrowserHolder

internal class ClearLogButton(
    private val holder: BrowserHolder,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { holder.log.value = emptyList() },
            content = { Text("Очистить") },
        )
    }
}
