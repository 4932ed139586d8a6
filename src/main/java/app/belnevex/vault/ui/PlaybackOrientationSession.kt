/*
 * Connects a PlaybackOrientation to a Compose activity's requested screen orientation, and
 * provides a small overlay button for rotating. rememberPlaybackOrientation builds the object once
 * per activity from lambdas that read and write requestedOrientation and test for landscape. It
 * calls start only while manualRotation is true and calls reset on dispose.
 */
package app.belnevex.vault.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import app.belnevex.vault.player.PlaybackOrientation

@Composable
internal fun rememberPlaybackOrientation(activity: FragmentActivity, manualRotation: Boolean): PlaybackOrientation {
    // Keyed only on activity, so toggling manualRotation reuses this object; the lambdas query the
    // activity on every call.
    val playbackOrientation = remember(activity) {
        PlaybackOrientation(
            readRequested = { activity.requestedOrientation },
            writeRequested = { activity.requestedOrientation = it },
            isLandscape = {
                activity.resources.configuration.orientation ==
                    Configuration.ORIENTATION_LANDSCAPE
            },
        )
    }
    DisposableEffect(activity, manualRotation, playbackOrientation) {
        if (manualRotation) playbackOrientation.start()
        onDispose {
            // This reads the manualRotation captured with start, so reset runs only after a start;
            // flipping true to false resets before the effect restarts.
            if (manualRotation) playbackOrientation.reset()
        }
    }
    return playbackOrientation
}

@Composable
fun PlaybackRotationButton(
    modifier: Modifier = Modifier,
    onRotate: () -> Unit,
) {
    // The background is drawn after size, so it fills the 48 dp square; 0x99 alpha gives
    // semi-transparent black.
    TextButton(
        onClick = onRotate,
        modifier = modifier
            .size(48.dp)
            .background(Color(0x99000000), RoundedCornerShape(12.dp))
            .semantics { contentDescription = "Повернуть экран" },
        content = {
            androidx.compose.material3.Text("Экран", color = Color.White)
        },
    )
}
