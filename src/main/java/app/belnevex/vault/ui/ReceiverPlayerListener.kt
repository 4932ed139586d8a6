/*
 * Turns ExoPlayer events for the receiver screen into Compose state: play flags and screen wake,
 * current index and duration, buffering and end, aspect and quality label, and notes on tracks the
 * device cannot decode. Errors pass through a chain: decoder fallback first, then the audio
 * fallback, and only when neither accepts is a message shown and a reconnect delay requested.
 * Moving to a different item flushes the old one and resets per-video state and fallbacks. The
 * same index, pos and watched objects are read by ReceiverPlayerDisposable on teardown.
 */
package app.belnevex.vault.ui

import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverCodecCompatibility
import app.belnevex.vault.player.ReceiverControls
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverPlayback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.remote.RemoteClient

internal class ReceiverPlayerListener(
    private val view: View,
    private val playing: MutableState<Boolean>,
    private val playRequested: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val list: List<RVideo>,
    private val reconnect: ReceiverReconnect,
    private val decoderFallback: ReceiverDecoderFallback,
    private val index: MutableIntState,
    private val pos: MutableLongState,
    private val watched: LongArray,
    private val segments: List<Segment>?,
    private val client: RemoteClient,
    private val error: MutableState<String?>,
    private val scrub: MutableState<Long?>,
    private val controlZone: MutableState<ReceiverControls.Zone>,
    private val lastControl: MutableState<ReceiverPlayerControl>,
    private val retryWait: MutableState<Long?>,
    private val audioFallback: ReceiverAudioFallback,
    private val selector: DefaultTrackSelector,
    private val fallbackAudioNote: MutableState<String?>,
    private val quality: MutableState<String>,
    private val audioNote: MutableState<String?>,
    private val videoNote: MutableState<String?>,
    private val duration: MutableLongState,
    private val autoSegments: Boolean,
    private val ended: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val exit: State<() -> Unit>,
    private val aspect: MutableFloatState,
    private val tracks: MutableState<Tracks>,
    private val overlay: MutableState<Boolean>,
    private val retrySerial: MutableIntState,
) : Player.Listener {

    // Screen wake follows actual playback, so a paused or buffering player lets the display sleep.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        view.keepScreenOn = isPlaying
    }

    // Kept apart from playing, which is false while buffering even when play was requested.
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playRequested.value = playWhenReady
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val current = player.currentMediaItemIndex
        // Transitions that keep the same index, or land outside list, skip the flush and reset.
        if (current in list.indices && current != index.value) {
            // Called before index and pos are overwritten, so it still sees the video being left.
            flush(watched, list, segments, client, index.value, pos.value)
            index.value = current
            pos.value = 0
            error.value = null
            scrub.value = null
            // Controls, retry wait, reconnect count and both fallbacks start fresh, so a failure
            // on the previous file does not carry over.
            controlZone.value = ReceiverControls.Zone.SEEK
            lastControl.value = ReceiverPlayerControl.PLAY
            retryWait.value = null
            reconnect.reset()
            decoderFallback.reset()
            resetAudioFallback(audioFallback, selector, fallbackAudioNote)
            // A 0x0 size yields the initial quality label until onVideoSizeChanged reports real
            // dimensions.
            quality.value = ReceiverPlayback.quality(0, 0)
            audioNote.value = null
            videoNote.value = null
        }
        // Runs on every transition, giving the segment-based estimate until STATE_READY supplies
        // the player's own duration.
        duration.longValue = durationAt(segments, list, index.value)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Both flags are recomputed from each state, so leaving BUFFERING or ENDED clears them.
        ended.value = state == Player.STATE_ENDED
        buffering.value = state == Player.STATE_BUFFERING
        // READY means playback recovered, so any shown error and pending retry are dropped and the
        // reconnect count is reset.
        if (state == Player.STATE_READY) {
            error.value = null
            retryWait.value = null
            reconnect.reset()
            decoderFallback.onReady()
            // player.duration can be C.TIME_UNSET here; ReceiverPlayback.duration receives it
            // together with the segment-based value.
            duration.longValue = ReceiverPlayback.duration(player.duration, durationAt(segments, list, index.value))
        }
        // With segments and autoSegments, the end closes the screen through the exit lambda read
        // from State at that moment.
        if (state == Player.STATE_ENDED && segments != null && autoSegments) exit.value()
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        if (size.width > 0 && size.height > 0) {
            // Guard avoids a zero height; e.g. 1440x1080 with pixel ratio 1.333 gives about 1.78.
            aspect.floatValue = size.width * size.pixelWidthHeightRatio / size.height
        }
        // Updated even for a 0x0 size, which gives the same label as a transition.
        quality.value = ReceiverPlayback.quality(size.width, size.height)
    }

    override fun onTracksChanged(value: Tracks) {
        tracks.value = value
        val audio = value.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // The note appears only when audio groups exist and none has a playable track; a file
        // without audio gets no note.
        audioNote.value = if (audio.isNotEmpty() && audio.none { group ->
                (0 until group.length).any { ReceiverCodecCompatibility.isPlayable(group, it) }
            }) {
            "Видеоряд доступен; кодек звука не поддерживается приставкой."
        } else {
            null
        }
        val video = value.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // Same test for video: one playable track in any video group clears the note.
        val videoUnplayable = video.isNotEmpty() && video.none { group ->
            (0 until group.length).any { ReceiverCodecCompatibility.isPlayable(group, it) }
        }
        videoNote.value = if (videoUnplayable) {
            "Видеодорожка этого файла не поддерживается приставкой. Можно открыть следующее видео."
        } else {
            null
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        // First chance: when the decoder fallback accepts, the player is re-prepared at the same
        // position with unchanged parameters and no error is shown.
        if (decoderFallback.request(e)) {
            retryWait.value = null
            reconnect.reset()
            error.value = null
            buffering.value = true
            ReceiverCodecCompatibility.reprepareKeepingPosition(player) { }
            return
        }
        // Second chance: the audio fallback decides given whether a playable video track exists;
        // on acceptance audio is disabled in the selector during re-preparation and a note
        // explains the silence.
        if (audioFallback.request(e, ReceiverCodecCompatibility.hasPlayableVideo(player.currentTracks))) {
            retryWait.value = null
            reconnect.reset()
            error.value = null
            buffering.value = true
            fallbackAudioNote.value = "Звук отключён: приставка не смогла воспроизвести аудиодорожку."
            ReceiverCodecCompatibility.reprepareKeepingPosition(player) {
                selector.setParameters(
                    selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        .build()
                )
            }
            return
        }
        // Reached only when neither fallback accepted: buffering ends and the overlay opens so the
        // message is visible.
        buffering.value = false
        overlay.value = true
        val code = e.errorCode
        // A null delay means no automatic retry; retrySerial rises on every error, so each one
        // gives a distinct value even when the delay repeats.
        retryWait.value = reconnect.nextDelay(code, e)
        retrySerial.intValue = retrySerial.intValue + 1
        val reason = when (code) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "Не удалось разобрать формат файла. Можно повторить или открыть следующее видео."
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "Не удалось запустить звук на приставке. Проверь её звуковой выход или открой другое видео."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED, PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Приставка не смогла декодировать эту дорожку. Можно повторить или открыть следующее видео."
            else -> ReceiverPlayback.connectionError(e)
        }
        // A blank extension is replaced by a generic unknown-format label.
        val format = list[index.value].ext.uppercase().ifBlank { "неизвестного формата" }
        error.value = buildString {
            append(reason)
            append("\nКод плеера: ").append(code).append(" · файл ").append(format)
            // The retry line appears only when a delay was set, showing reconnect.attempts against
            // the constant 5, e.g. Попытка 2 из 5.
            if (retryWait.value != null) {
                append("\nВосстанавливаю связь… Попытка ")
                    .append(reconnect.attempts).append(" из ").append(5).append('.')
            }
        }
    }
}
