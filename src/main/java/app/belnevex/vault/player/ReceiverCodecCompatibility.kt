/*
 * Helps a player run on limited hardware. The selector asks for the highest bitrate with no size
 * limit and may exceed renderer capabilities, tracks count as playable even when they exceed them,
 * and errors are sorted into audio failures. reprepareKeepingPosition applies track changes around
 * a fresh prepare.
 */
package app.belnevex.vault.player

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

internal object ReceiverCodecCompatibility {
    fun configureSelector(selector: DefaultTrackSelector) {
        selector.parameters = selector.buildUponParameters()
            .clearVideoSizeConstraints()
            .setViewportSize(Int.MAX_VALUE, Int.MAX_VALUE, true)
            .setForceHighestSupportedBitrate(true)
            .setExceedRendererCapabilitiesIfNecessary(true)
            .build()
    }

    /**
     * Passing true counts tracks the renderer reports as beyond its capabilities as playable,
     * which matches the selector setting.
     */
    fun isPlayable(group: Tracks.Group, index: Int): Boolean =
        group.isTrackSupported(index, /* allowExceedsCapabilities= */ true)

    fun hasPlayableVideo(tracks: Tracks): Boolean =
        tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO &&
                    (0 until group.length).any { index -> isPlayable(group, index) }
        }

    fun reprepareKeepingPosition(player: Player, changeTracks: () -> Unit) {
        val index = player.currentMediaItemIndex
        // Index, position and play state are captured before changeTracks, so the seek and
        // playWhenReady restore them after prepare; a negative position becomes 0.
        val position = player.currentPosition.coerceAtLeast(0L)
        val playWhenReady = player.playWhenReady
        changeTracks()
        if (index >= 0) player.seekTo(index, position)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    fun isAudioFailure(error: PlaybackException): Boolean = when (error.errorCode) {
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> true

        // Decoder errors count as audio failures only when the failing renderer's format has an
        // audio MIME type.
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ->
            MimeTypes.isAudio((error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType)

        else -> false
    }
}
