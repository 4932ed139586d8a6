/*
 * Starts or toggles playback, first seeking to 0 when playback has ended so that play restarts the
 * item.
 */
package app.belnevex.vault.player

import androidx.media3.common.Player

internal object PlaybackActions {
    fun play(player: Player) {
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.play()
    }

    fun toggle(player: Player) = when {
        player.playbackState == Player.STATE_ENDED -> play(player)
        player.playWhenReady -> player.pause()
        else -> player.play()
    }
}
