/*
 * Undoes everything the player screen set up when its DisposableEffect leaves composition: saves
 * state, detaches callbacks, releases the player and restores window settings.
 */
package app.belnevex.vault.ui

import android.media.AudioManager
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer

import app.belnevex.vault.App

internal class PlayerScreenDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val app: App,
    private val saveOnLock: () -> Unit,
    private val audio: AudioManager,
    private val devCb: PlayerScreenDevCallback,
    private val player: ExoPlayer,
    private val listener: PlayerScreenListener,
    private val view: View,
    private val ctl: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs before the player is released; any exception is swallowed so the rest of the
        // cleanup still happens.
        runCatching { saveOnLock() }
        app.session.lockListeners.remove(saveOnLock)
        audio.unregisterAudioDeviceCallback(devCb)
        // The listener is detached before release so no further player events write into the
        // screen's state.
        player.removeListener(listener); player.release()
        // Clears keepUnlocked and the screen-on flag and shows the system bars again, reverting
        // the session and window changes the screen made.
        app.session.keepUnlocked = false
        view.keepScreenOn = false
        ctl.show(WindowInsetsCompat.Type.systemBars())
    }
}
