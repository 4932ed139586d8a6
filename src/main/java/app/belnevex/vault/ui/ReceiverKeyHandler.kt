/*
 * Routes each key event from the TV remote or a keyboard through a fixed chain of checks, then
 * applies the chosen effect to the ExoPlayer and to Compose state holders shared with the player
 * screen. Back is tested first. While the quality dialog is open, every other key is declined.
 * Otherwise ReceiverControls.navigationKey picks an action from the overlay visibility and the
 * current control zone, and only its PASS result falls through to the media-key branches and
 * finally to ReceiverControls.hiddenKey. The helper calls all receive the same state references,
 * so the handler keeps no state apart from the references it was built with.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.PlaybackActions
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverControls
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.player.TvRemotePress

/**
 * D-pad / media keys: pure decision in [ReceiverControls], effects applied here.
 */
internal class ReceiverKeyHandler(
    private val backPress: TvRemotePress,
    private val player: ExoPlayer,
    private val qualityDialog: MutableState<Boolean>,
    private val overlay: MutableState<Boolean>,
    private val drag: MutableState<Float?>,
    private val scrub: MutableState<Long?>,
    private val index: MutableIntState,
    private val segments: List<Segment>?,
    private val list: List<RVideo>,
    private val pos: MutableLongState,
    private val interaction: MutableIntState,
    private val wasPlaying: MutableState<Boolean>,
    private val exit: State<() -> Unit>,
    private val controlZone: MutableState<ReceiverControls.Zone>,
    private val lastSeek: MutableLongState,
    private val lastScrub: MutableLongState,
    private val reconnect: ReceiverReconnect,
    private val decoderFallback: ReceiverDecoderFallback,
    private val error: MutableState<String?>,
    private val retryWait: MutableState<Long?>,
    private val audioFallback: ReceiverAudioFallback,
    private val selector: DefaultTrackSelector,
    private val fallbackAudioNote: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    /**
     * The Boolean result reports whether the event was handled. Every branch except the
     * quality-dialog check and hiddenKey returns true.
     */
    override operator fun invoke(ev: KeyEvent): Boolean {
        // The back check comes before the quality-dialog test, so back presses are still handled
        // while the dialog is shown. rPlayerBack receives qualityDialog among the state it may
        // change.
        if (
            ReceiverControls.backKey(ev.nativeKeyEvent, backPress) {
                rPlayerBack(qualityDialog,
                    overlay, player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying, exit)
            }
        ) {
            return true
        }
        // Returning false here also skips the interaction counter, so keys pressed while the
        // dialog is open do not count as interaction.
        if (qualityDialog.value) return false
        // Count only key-downs, not the paired key-ups.
        if (ev.type == KeyEventType.KeyDown) interaction.intValue++
        when (ReceiverControls.navigationKey(ev.nativeKeyEvent, overlay.value, controlZone.value)) {
            // Shows the controls with focus in the seek zone. Only SEEK, BUTTONS and QUALITY pass
            // an explicit zone to showControls.
            ReceiverControls.Navigation.SEEK -> {
                showControls(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying, controlZone, overlay, ReceiverControls.Zone.SEEK)
                return true
            }

            // Direction -1 steps backward. The native repeat count of a held key is passed along
            // to scrubStep.
            ReceiverControls.Navigation.REWIND -> {
                scrubStep(player, lastSeek, lastScrub, scrub, wasPlaying, index, segments,
                    list, pos, interaction, -1, ev.nativeKeyEvent.repeatCount)
                return true
            }

            // Same as REWIND but with direction +1.
            ReceiverControls.Navigation.FORWARD -> {
                scrubStep(player, lastSeek, lastScrub, scrub, wasPlaying, index, segments,
                    list, pos, interaction, 1, ev.nativeKeyEvent.repeatCount)
                return true
            }

            ReceiverControls.Navigation.RELEASE_SEEK -> {
                // This is the same reset the media-key key-up performs below, so a release from
                // either the D-pad or a media key clears the last scrub time.
                lastScrub.longValue = 0L
                return true
            }

            ReceiverControls.Navigation.BUTTONS -> {
                showControls(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying, controlZone, overlay, ReceiverControls.Zone.BUTTONS)
                return true
            }

            ReceiverControls.Navigation.QUALITY -> {
                showControls(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying, controlZone, overlay, ReceiverControls.Zone.QUALITY)
                return true
            }

            // finishScrub runs first, so any scrub in progress is ended before togglePlay changes
            // playback.
            ReceiverControls.Navigation.TOGGLE_PLAY -> {
                finishScrub(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying)
                togglePlay(reconnect, decoderFallback, player, error, retryWait, interaction)
                return true
            }

            // CONSUME swallows the key with no effect. PASS is the only result that reaches the
            // media-key checks below.
            ReceiverControls.Navigation.CONSUME -> return true
            ReceiverControls.Navigation.PASS -> Unit
        }

        // Hardware / remote media keys: rewind / fast-forward scrub; play·pause/next·previous act on
        // key-down only and consume the paired key-up.
        val step = when (ev.key) {
            Key.MediaRewind -> -1
            Key.MediaFastForward -> 1
            else -> 0
        }
        // Rewind and fast-forward call scrubStep on every key-down, including auto-repeats,
        // whereas play/pause and next/previous ignore repeats. Any other event type for these keys
        // is consumed with no effect.
        if (step != 0) {
            if (ev.type == KeyEventType.KeyDown) {
                scrubStep(player, lastSeek, lastScrub, scrub, wasPlaying, index, segments,
                    list, pos, interaction, step, ev.nativeKeyEvent.repeatCount)
            } else if (ev.type == KeyEventType.KeyUp) {
                // Key-up clears the last scrub time.
                lastScrub.longValue = 0L
            }
            return true
        }
        if (ev.key in listOf(Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause)) {
            // A repeat count of 0 means holding play/pause acts once rather than toggling on every
            // repeat.
            if (ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount == 0) {
                finishScrub(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying)
                when (ev.key) {
                    // With an error recorded, MediaPlay goes through togglePlay, which is given
                    // reconnect, decoderFallback and retryWait, instead of a plain play.
                    Key.MediaPlay -> if (error.value == null) {
                        PlaybackActions.play(player)
                    } else {
                        togglePlay(reconnect, decoderFallback, player, error, retryWait, interaction)
                    }
                    // Pause calls the player directly, even when an error is set.
                    Key.MediaPause -> player.pause()
                    else -> togglePlay(reconnect, decoderFallback, player, error, retryWait, interaction)
                }
            }
            return true
        }
        // Next/Previous: change video on key-down only; the paired key-up is consumed.
        if (ev.key == Key.MediaNext || ev.key == Key.MediaPrevious) {
            if (ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount == 0) {
                // Passes +1 for MediaNext and -1 for MediaPrevious. change also receives the audio
                // fallback, the track selector and the note state.
                change(list, player, reconnect, decoderFallback, index, retryWait,
                    audioFallback, selector, fallbackAudioNote, error, interaction,
                    if (ev.key == Key.MediaNext) 1 else -1)
            }
            return true
        }

        // This is the last resort, and hiddenKey's result becomes the handler's result. Its first
        // lambda shows the controls without naming a zone, and its second toggles play.
        return ReceiverControls.hiddenKey(
            ev.nativeKeyEvent,
            overlay.value,
            {
                showControls(player, drag, scrub, index, segments, list, pos,
                    interaction, wasPlaying, controlZone, overlay)
            },
            { togglePlay(reconnect, decoderFallback, player, error, retryWait, interaction) },
        )
    }

}
