/*
 * Undoes display overrides when a Compose effect is disposed, so the screen may sleep again and
 * brightness follows the system.
 */
package app.belnevex.vault.ui

import android.view.View
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.fragment.app.FragmentActivity

/** Restores view and activity display state when [RemoteScreen] leaves. */
internal class KeepScreenOnDisposable(
    private val view: View,
    private val activity: FragmentActivity,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        // Assigning the attributes back makes the window apply the brightness change.
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }
}
