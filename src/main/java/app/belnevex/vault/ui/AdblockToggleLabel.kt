package app.belnevex.vault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdblockToggleLabel(
    private val adblock: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The check mark prefix appears only while the state is on.
        Text(
            if (adblock.value) {
                "✓ Блокировать рекламу"
            } else {
                "Блокировать рекламу"
            }
        )
    }
}
