package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Content of the speed button: the current playback speed followed by "x".
 */
internal fun PlayerScreenSpeedLabel(
    speed: MutableFloatState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = "${speed.floatValue}x",
        color = Color.White,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
