/*
 * Creates one PlaybackBrightness per activity, wired to read and write the window's
 * screenBrightness and to read the system brightness setting. It is bound to the activity
 * lifecycle only while managed is true.
 */
package app.belnevex.vault.ui

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.player.PlaybackBrightness

/** Активность принадлежит UI, а не конкретному видео: смена файла не возвращает яркость. */
@Composable
internal fun rememberPlaybackBrightness(activity: FragmentActivity, managed: Boolean): PlaybackBrightness {
    val brightness = remember(activity) {
        val window = activity.window
        PlaybackBrightness(
            { window.attributes.screenBrightness },
            { value: Float ->
                val attributes = window.attributes
                attributes.screenBrightness = value
                // Setting the attributes back on the window is what applies the new brightness.
                window.attributes = attributes
            },
            {
                // The system setting is on a 0–255 scale, defaults to 128 when absent, and is
                // mapped to the 0..1 range.
                Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
            },
        )
    }
    DisposableEffect(activity, managed, brightness) {
        val scope = if (managed) brightness.bindTo(activity.lifecycle) else null
        // A change of activity or managed closes the old binding before a new one is made.
        onDispose { scope?.close() }
    }
    return brightness
}
