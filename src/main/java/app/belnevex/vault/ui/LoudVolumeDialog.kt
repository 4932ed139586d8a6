/*
 * Shows a blocking Compose alert that reports the current volume percentage and passes exactly one
 * PlaybackVolumeChoice to the caller's callback.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.belnevex.vault.player.PlaybackVolumeChoice

/**
 * Holds no state of its own, and a dismiss request does nothing, so the dialog stays up until the
 * caller stops composing it, normally after handling onChoice.
 */
@Composable
internal fun LoudVolumeDialog(
    currentPercent: Int,
    onChoice: (PlaybackVolumeChoice) -> Unit,
) {
    AlertDialog(
        // The dialog can only be closed by picking one of the choices.
        onDismissRequest = {},
        confirmButton = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                TextButton(onClick = { onChoice(PlaybackVolumeChoice.SILENT) }) {
                    Text("Без звука", maxLines = 1)
                }
                TextButton(onClick = { onChoice(PlaybackVolumeChoice.REDUCED) }) {
                    Text("Тихо", maxLines = 1)
                }
                // Keeping the current volume is the only filled Button, which makes it the most
                // prominent choice.
                Button(onClick = { onChoice(PlaybackVolumeChoice.CURRENT) }) {
                    Text("Оставить", maxLines = 1)
                }
            }
        },
        title = { Text("Громкость на максимуме", maxLines = 1) },
        text = {
            Text(
                "Сейчас громкость $currentPercent%. Как воспроизвести?",
            )
        },
    )
}
