/*
 * Ends a receiver playback session when its Compose effect is disposed: the watched array and
 * current index and position go to flush, then the listener is detached, the player released and
 * the screen allowed to sleep.
 */
package app.belnevex.vault.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.Segment
import app.belnevex.vault.remote.RemoteClient

internal class ReceiverPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val view: View,
    private val index: MutableIntState,
    private val pos: MutableLongState,
    private val watched: LongArray,
    private val list: List<RVideo>,
    private val segments: List<Segment>?,
    private val client: RemoteClient,
) : DisposableEffectResult {

    override fun dispose() {
        // Runs before release, while index and pos still hold the last values the listener wrote.
        flush(watched, list, segments, client, index.value, pos.value)
        player.removeListener(listener)
        player.release()
        view.keepScreenOn = false
    }
}
