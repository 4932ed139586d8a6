/*
 * Tears down the moments auto-player when its disposable effect leaves composition. It cancels any
 * pending transition job and runs the lock-save callback once more. It unregisters that callback
 * from the session's lock listeners and detaches each listener from its player before releasing
 * the player. It then lets the session lock again, stops keeping the screen on and shows the
 * system bars.
 */
package app.belnevex.vault.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.App
import kotlinx.coroutines.Job

internal class MomentsAutoPlayerDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val app: App,
    private val saveOnLock: () -> Unit,
    private val players: Array<ExoPlayer>,
    private val view: View,
    private val controller: WindowInsetsControllerCompat,
    private val transitionJobState: MutableState<Job?>,
    private val listeners: List<Player.Listener>,
) : DisposableEffectResult {
    override fun dispose() {
        transitionJobState.value?.cancel()
        // A failing save is swallowed so the remaining cleanup still runs.
        runCatching { saveOnLock() }
        app.session.lockListeners.remove(saveOnLock)
        // listeners must line up with players by index.
        players.forEachIndexed { i, p -> p.removeListener(listeners[i]); p.release() }
        app.session.keepUnlocked = false
        view.keepScreenOn = false
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
