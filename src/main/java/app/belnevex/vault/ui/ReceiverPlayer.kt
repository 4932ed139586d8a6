package app.belnevex.vault.ui

import android.view.View
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverControls
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.remote.RemoteClient

private fun listener_effect_effect(
    player: ExoPlayer,
    view: View,
    titleText: MutableState<String>,
    playing: MutableState<Boolean>,
    playlist: List<RVideo>,
    reconnect: ReceiverReconnect,
    decoderFallback: ReceiverDecoderFallback,
    pageIndex: MutableIntState,
    positionMs: MutableLongState,
    segmentEnds: LongArray,
    segments: List<Segment>,
    client: RemoteClient,
    subtitleText: MutableState<String>,
    decoderFallbackCurrent: MutableState<String>,
    fallbackAttempted: MutableState<String>,
    deviceStats: MutableState<DeviceStatsInfo>,
    audioFallbackAttempted: MutableState<String>,
    audioFallback: ReceiverAudioFallback,
    trackSelector: DefaultTrackSelector,
    tracksState: MutableState<Tracks>,
    selectedAudio: MutableState<AudioTrackChoice>,
    selectedSubtitle: MutableState<SubtitleChoice>,
    seekTargetMs: MutableState<Long?>,
    lastTickMs: MutableLongState,
    preparing: Boolean,
    errorText: MutableState<String>,
    statusText: MutableState<String>,
    detached: State<() -> Unit>,
    dragFraction: MutableFloatState,
    resumeRequested: MutableState<Boolean>,
    resumeHandledKey: MutableState<String>,
    playerSeekCounter: MutableIntState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
        // The listener gets the same state holders the composable reads, so its updates show up in
        // the UI directly.
        val listener =
            ReceiverPlayerListener(
                view = view,
                titleText = titleText,
                playing = playing,
                player = player,
                playlist = playlist,
                reconnect = reconnect,
                decoderFallback = decoderFallback,
                pageIndex = pageIndex,
                positionMs = positionMs,
                segmentEnds = segmentEnds,
                segments = segments,
                client = client,
                subtitleText = subtitleText,
                decoderFallbackCurrent = decoderFallbackCurrent,
                fallbackAttempted = fallbackAttempted,
                deviceStats = deviceStats,
                audioFallbackAttempted = audioFallbackAttempted,
                audioFallback = audioFallback,
                trackSelector = trackSelector,
                tracksState = tracksState,
                selectedAudio = selectedAudio,
                selectedSubtitle = selectedSubtitle,
                seekTargetMs = seekTargetMs,
                lastTickMs = lastTickMs,
                preparing = preparing,
                errorText = errorText,
                statusText = statusText,
                detached = detached,
                dragFraction = dragFraction,
                resumeRequested = resumeRequested,
                resumeHandledKey = resumeHandledKey,
                playerSeekCounter = playerSeekCounter,
            )
        player.addListener(listener)
        // The player is released when this effect is disposed, so the effect owns its lifetime and
        // nothing may use the player after disposal.
        return scope.onDispose {
            // Screen-on is cleared on dispose so leaving the player never leaves the screen held
            // awake.
            view.keepScreenOn = false
            // The listener is removed before release(), so it is detached from the player before
            // the player is released.
            player.removeListener(listener)
            player.release()
        }
    }

private fun handle_back(
    videoLockVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    player: ExoPlayer,
    dragFraction: MutableState<Float?>,
    seekTargetMs: MutableState<Long?>,
    playerSeekCounter: MutableIntState,
    segments: List<Segment>,
    playlist: List<RVideo>,
    positionMs: MutableLongState,
    pageIndex: MutableIntState,
    seekWasPlaying: MutableState<Boolean>,
    closeReceiver: State<() -> Unit>,
) {
                    // The lock check comes first, so a back press never reaches the controls or
                    // closes the receiver while this branch is taken.
                    if (RPlayerLambda64(videoLockVisible)) {
                        RPlayerLambda65(videoLockVisible, false)
                    } else {
                        ReceiverControls.back(
                            RPlayerLambda11(controlsVisible),
                            {
                                // An unfinished scrub is committed before the controls are hidden,
                                // so the drag position is not dropped.
                                RPlayerFinishScrub(
                                    player,
                                    dragFraction,
                                    seekTargetMs,
                                    playerSeekCounter,
                                    segments,
                                    playlist,
                                    positionMs,
                                    pageIndex,
                                    seekWasPlaying,
                                )
                                RPlayerLambda12(controlsVisible, false)
                            },
                            { latestOnBack(closeReceiver)() },
                            RPlayerLambda70(seekTargetMs) != null || RPlayerLambda67(dragFraction) != null,
                        )
                    }
                }

private fun back_action(
    videoLockVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    player: ExoPlayer,
    dragFraction: MutableState<Float?>,
    seekTargetMs: MutableState<Long?>,
    playerSeekCounter: MutableIntState,
    segments: List<Segment>,
    playlist: List<RVideo>,
    positionMs: MutableLongState,
    pageIndex: MutableIntState,
    seekWasPlaying: MutableState<Boolean>,
    closeReceiver: State<() -> Unit>,
) {
        handle_back(
            videoLockVisible = videoLockVisible,
            controlsVisible = controlsVisible,
            player = player,
            dragFraction = dragFraction,
            seekTargetMs = seekTargetMs,
            playerSeekCounter = playerSeekCounter,
            segments = segments,
            playlist = playlist,
            positionMs = positionMs,
            pageIndex = pageIndex,
            seekWasPlaying = seekWasPlaying,
            closeReceiver = closeReceiver,
        )
    }

private fun on_scrub_change(
    player: ExoPlayer,
    dragFraction: MutableState<Float?>,
    seekWasPlaying: MutableState<Boolean>,
    playerSeekCounter: MutableIntState,
    it: Float,
) {
                            // Remember whether playback was running when the scrub started.
                            if (RPlayerLambda67(dragFraction) == null) {
                                // Only the first change of a scrub records playWhenReady and
                                // pauses; later changes keep that first value, so a paused player
                                // is not recorded as the starting state.
                                RPlayerLambda77(seekWasPlaying, player.playWhenReady)
                                player.pause()
                            }
                            setScrubbing(dragFraction, it)
                            // The counter goes up on every drag change, not only when the scrub
                            // ends.
                            setPlayerSeekCounter(playerSeekCounter, RPlayerLambda14(playerSeekCounter) + 1)
                        }

private fun on_scrub_end(
    player: ExoPlayer,
    dragFraction: MutableState<Float?>,
    playerSeekCounter: MutableIntState,
    segments: List<Segment>,
    playlist: List<RVideo>,
    positionMs: MutableLongState,
    pageIndex: MutableIntState,
    seekWasPlaying: MutableState<Boolean>,
) {
                            val value = RPlayerLambda67(dragFraction)
                            if (value != null) {
                                // The seek runs before the drag state is cleared. With no drag
                                // value, no seek is made, but the state is still cleared and
                                // playback may still resume.
                                RPlayerSeek(
                                    player,
                                    playerSeekCounter,
                                    segments,
                                    playlist,
                                    positionMs,
                                    pageIndex,
                                    value.toLong(),
                                )
                            }
                            setScrubbing(dragFraction, null)
                            // Playback resumes only if it was running when the scrub began, so a
                            // paused video stays paused after scrubbing.
                            if (RPlayerLambda76(seekWasPlaying)) player.play()
                        }

private fun change_to_previous(
    playlist: List<RVideo>,
    player: ExoPlayer,
    reconnect: ReceiverReconnect,
    decoderFallback: ReceiverDecoderFallback,
    fallbackAttempted: MutableIntState,
    decoderFallbackLabel: MutableState<String>,
    audioFallback: ReceiverAudioFallback,
    trackSelector: DefaultTrackSelector,
    resumeHandledKey: MutableState<String>,
    preparing: MutableState<Boolean>,
    pageIndex: MutableIntState,
) {
                                RPlayerChange(
                                    playlist, player, reconnect, decoderFallback, fallbackAttempted,
                                    decoderFallbackLabel, audioFallback, trackSelector, resumeHandledKey,
                                    preparing, pageIndex, -1,
                                )
                            }

private fun seek_back(
    player: ExoPlayer,
    playerSeekCounter: MutableIntState,
    segments: List<Segment>,
    playlist: List<RVideo>,
    positionMs: MutableLongState,
    pageIndex: MutableIntState,
) {
                                RPlayerSeek(
                                    player, playerSeekCounter,
                                    segments, playlist, positionMs, pageIndex,
                                    player.currentPosition - 10_000L,
                                )
                            }

private fun seek_forward(
    player: ExoPlayer,
    playerSeekCounter: MutableIntState,
    segments: List<Segment>,
    playlist: List<RVideo>,
    positionMs: MutableLongState,
    pageIndex: MutableIntState,
) {
                                RPlayerSeek(
                                    player, playerSeekCounter,
                                    segments, playlist, positionMs, pageIndex,
                                    player.currentPosition + 10_000L,
                                )
                            }

private fun change_to_next(
    playlist: List<RVideo>,
    player: ExoPlayer,
    reconnect: ReceiverReconnect,
    decoderFallback: ReceiverDecoderFallback,
    fallbackAttempted: MutableIntState,
    decoderFallbackLabel: MutableState<String>,
    audioFallback: ReceiverAudioFallback,
    trackSelector: DefaultTrackSelector,
    resumeHandledKey: MutableState<String>,
    preparing: MutableState<Boolean>,
    pageIndex: MutableIntState,
) {
                RPlayerChange(
                    playlist, player, reconnect, decoderFallback, fallbackAttempted,
                    decoderFallbackLabel, audioFallback, trackSelector, resumeHandledKey,
                    preparing, pageIndex, 1,
                )
            }

private fun toggle_favorite(
    video: RVideo,
    favoriteNow: MutableState<Boolean>,
    scope: RowScope,
    client: RemoteClient,
    favoriteMutations: MutableIntState,
) {
            // The local flag is flipped first, so the UI changes without waiting for the request.
            RPlayerLambda100(favoriteNow, !RPlayerLambda99(favoriteNow))
            video.isFav = RPlayerLambda99(favoriteNow)
            // The id and new flag are copied into locals so the thread sends the values from the
            // moment of the tap.
            val id = video.id
            val fav = RPlayerLambda99(favoriteNow)
            // Report the change off the main thread; a failed request is ignored.
            Thread { scope.runCatching { client.favorite(id, fav) } }.start()
            // This setter just writes an int, so it works for favoriteMutations too; the bump
            // tells observers a favorite changed.
            setPlayerSeekCounter(favoriteMutations, RPlayerLambda14(favoriteMutations) + 1)
        }

internal fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setPlayerSeekCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setDurationMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setTitleText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSeekTargetMs(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setSegmentIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setDragFraction(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun setSubtitleText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTracksState(state: MutableState<Tracks>, value: Tracks) {
    state.value = value
}

internal fun setFallbackAttempted(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setErrorText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setAudioFallbackAttempted(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScrubbing(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

internal fun setPendingSeekMs(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setLastTickMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setLastPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setControlStripControl(state: MutableState<ReceiverPlayerControl>, value: ReceiverPlayerControl) {
    state.value = value
}

internal fun setReceiverPlayerZone(state: MutableState<ReceiverControls.Zone>, value: ReceiverControls.Zone) {
    state.value = value
}

/**
 * Reads the current value on each call, so a callback swapped into state after setup is still the
 * one used.
 */
internal fun latestOnBack(state: State<() -> Unit>): () -> Unit = state.value
