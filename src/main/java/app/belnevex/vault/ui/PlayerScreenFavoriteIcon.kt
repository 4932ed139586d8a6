package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content of the favorite button: a heart icon, red while the video is a favorite.
 */
internal fun PlayerScreenFavoriteIcon(
    favorite: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    PlayerIcon(
        ico = Ico.HEART,
        color =
            if (favorite.value) {
                // The same favorite.value drives both this red tint and filled, so the colour and
                // the icon state always switch together.
                Color(
                    0xFFFF5A5F,
                )
            } else {
                Color.White
            },
        size = 24.dp,
        filled = favorite.value,
    )
}
