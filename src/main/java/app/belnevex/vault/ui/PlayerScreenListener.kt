/*
 * Mirrors ExoPlayer events into Compose state for the player screen and decides what happens when
 * playback ends. Playing, play-requested, first-frame, ended, aspect, quality and error states are
 * written straight from the callbacks. At the end, a segment either loops or steps the plan once,
 * and otherwise the next video opens after this one's saved position is reset.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.VideoQuality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayerScreenListener(
    private val isPlayingState: MutableState<Boolean>,
    private val playRequestedState: MutableState<Boolean>,
    private val firstFrameState: MutableState<Boolean>,
    private val segment: Segment?,
    private val autoAdvance: Boolean,
    private val player: ExoPlayer,
    private val onPlanStep: (Int) -> Unit,
    private val nextVideo: VideoEntity?,
    private val scope: CoroutineScope,
    private val onNext: (VideoEntity) -> Unit,
    private val endedState: MutableState<Boolean>,
    private val userPausedState: MutableState<Boolean>,
    private val gateState: MutableState<Gate>,
    private val planAdvancedState: MutableState<Boolean>,
    private val controller: LibraryController,
    private val video: VideoEntity,
    private val aspectState: MutableFloatState,
    private val qualityState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { isPlayingState.value = isPlaying }
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playRequestedState.value = playWhenReady
    }
    override fun onRenderedFirstFrame() { firstFrameState.value = true }
    override fun onPlaybackStateChanged(state: Int) {
        endedState.value = state == Player.STATE_ENDED
        // While a segment plays and the user has paused, only endedState changes; there is no
        // looping or advancing.
        if (segment != null && userPausedState.value) return
        // A segment without auto-advance loops: seek to its start and resume only when no gate is
        // set, since the user-paused case returned above.
        if (state == Player.STATE_ENDED && segment != null && !autoAdvance) {
            player.seekTo(segment.startMs)
            player.playWhenReady = gateState.value == Gate.NONE && !userPausedState.value
            return
        }
        // planAdvancedState lets the plan step fire once, even if STATE_ENDED is reported again.
        if (state == Player.STATE_ENDED && segment != null && !planAdvancedState.value) {
            planAdvancedState.value = true
            onPlanStep.invoke(+1)
        } else if (state == Player.STATE_ENDED && nextVideo != null) {
            // Resets the saved position to 0 in a coroutine and switches to the next video without
            // waiting for the save.
            scope.launch { controller.savePosition(video.id, 0) }
            onNext(nextVideo)
        }
    }
    override fun onVideoSizeChanged(size: VideoSize) {
        // Zero sizes are skipped to avoid dividing by a zero height; the aspect uses the pixel
        // ratio, e.g. 720x576 at 16/15 gives 768/576 ≈ 1.33.
        if (size.width > 0 && size.height > 0) {
            aspectState.floatValue = size.width * size.pixelWidthHeightRatio / size.height
            qualityState.value = VideoQuality.label(size.width, size.height)
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        // Every playback error shows the same fixed message, and the exception details are not
        // kept.
        errorState.value = "Не удалось воспроизвести. Возможно, телефон не поддерживает " +
            "формат или кодек этого файла."
    }
}
