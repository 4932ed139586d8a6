/*
 * Grants one audio fallback per reset: request returns true only once, for an audio failure on
 * media that has video.
 */
package app.belnevex.vault.player

import androidx.media3.common.PlaybackException

internal class ReceiverAudioFallback {
    var audioDisabled = false
        private set

    fun request(error: PlaybackException, hasVideo: Boolean): Boolean {
        if (audioDisabled || !hasVideo || !ReceiverCodecCompatibility.isAudioFailure(error)) return false
        audioDisabled = true
        return true
    }

    fun reset() {
        audioDisabled = false
    }
}
