package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content of the mute button: a white speaker icon that receives the current muted state.
 */
internal fun PlayerScreenMutedIcon(
    muted: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    PlayerIcon(
        ico = Ico.SPEAKER,
        color = Color.White,
        size = 24.dp,
        muted = muted.value,
    )
}
