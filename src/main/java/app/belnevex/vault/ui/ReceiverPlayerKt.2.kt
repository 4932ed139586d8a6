package app.belnevex.vault.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.PlaybackActions
import app.belnevex.vault.player.ReceiverAudioFallback
import app.belnevex.vault.player.ReceiverCodecCompatibility
import app.belnevex.vault.player.ReceiverControls
import app.belnevex.vault.player.ReceiverDecoderFallback
import app.belnevex.vault.player.ReceiverPlayback
import app.belnevex.vault.player.ReceiverReconnect
import app.belnevex.vault.remote.RemoteClient

private fun controlModifier(
    focusRequesters: Map<ReceiverPlayerControl, FocusRequester>,
    topFocusRequester: FocusRequester,
    focusedControlState: MutableState<ReceiverPlayerControl>,
    focusedZoneState: MutableState<ReceiverControls.Zone>,
    control: ReceiverPlayerControl
): Modifier = Modifier.focusRequester(focusRequesters.getValue(control))
    .focusProperties { up = topFocusRequester }
    .onFocusChanged {
        if (it.isFocused) {
            focusedControlState.value = control
            focusedZoneState.value = ReceiverControls.Zone.BUTTONS
        }
    }

private fun durationAt(segments: List<Segment>?, videos: List<RVideo>, index: Int): Long {
    val segment = segments?.getOrNull(index)
    // A segment's length is clamped at zero. Indices without a segment fall back to the video's
    // own duration.
    if (segment != null) return (segment.endMs - segment.startMs).coerceAtLeast(0L)
    return videos[index].dur
}

private fun flush(
    pendingMs: LongArray,
    videos: List<RVideo>,
    segments: List<Segment>?,
    client: RemoteClient,
    i: Int,
    positionMs: Long
) {
    val add = pendingMs[0]
    pendingMs[0] = 0L
    // The pending watch time is cleared before this check, so time collected on a "g:" item is
    // dropped rather than carried over to the next flush.
    if (videos[i].id.startsWith("g:")) return
    // With segments, the offset is relative to the segment start. For example, a segment starting
    // at 60000 with position 5000 reports 65000. Without segments the position is sent unchanged.
    val anchor = (if (segments != null) segments.getOrNull(i)?.startMs else 0L) ?: 0L
    val id = videos[i].id
    val off = positionMs + anchor
    val isFile = segments != null
    // The client call runs on its own thread so the caller never waits on it.
    Thread { client.watch(id, off, add, isFile) }.start()
}

private fun seek(
    player: ExoPlayer,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    positionMs: Long
) {
    val playerDuration = player.duration
    val durationMs = ReceiverPlayback.duration(playerDuration, durationAt(segments, videos, indexState.intValue))
    val target = ReceiverPlayback.position(positionMs, durationMs)
    player.seekTo(target)
    lastSeekState.longValue = target
    revisionState.intValue++
}

private fun togglePlay(
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    player: ExoPlayer,
    urlState: MutableState<String?>,
    resumeState: MutableState<Long?>,
    revisionState: MutableIntState
) {
    if (urlState.value != null) {
        resumeState.value = null
        reconnect.reset()
        urlState.value = null
        fallback.reset()
        player.prepare(); player.play()
    } else {
        PlaybackActions.toggle(player)
    }
    revisionState.intValue++
}

private fun resetAudioFallback(
    fallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    keyState: MutableState<String?>
) {
    // Does nothing unless audio was disabled by the fallback.
    if (!fallback.audioDisabled) return
    fallback.reset()
    keyState.value = null
    selector.parameters = selector.buildUponParameters()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build()
}

private fun retryAudio(
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    player: ExoPlayer,
    resumeState: MutableState<Long?>,
    urlState: MutableState<String?>,
    audioFallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    keyState: MutableState<String?>,
    revisionState: MutableIntState
) {
    resumeState.value = null
    reconnect.reset()
    urlState.value = null
    fallback.reset()
    ReceiverCodecCompatibility.reprepareKeepingPosition(player) {
        // The audio track type is re-enabled as part of the reprepare, which keeps the current
        // position.
        resetAudioFallback(audioFallback, selector, keyState)
    }
    revisionState.intValue++
}

private fun change(
    videos: List<RVideo>,
    player: ExoPlayer,
    reconnect: ReceiverReconnect,
    fallback: ReceiverDecoderFallback,
    indexState: MutableIntState,
    resumeState: MutableState<Long?>,
    audioFallback: ReceiverAudioFallback,
    selector: DefaultTrackSelector,
    keyState: MutableState<String?>,
    urlState: MutableState<String?>,
    revisionState: MutableIntState,
    delta: Int
) {
    val next = indexState.intValue + delta
    // Out-of-range steps return before any state is touched.
    if (next !in videos.indices) return

    // Read before the resets and seek below so the check reflects the player's state as it was on
    // entry.
    val needsPrepare = player.playerError != null || player.playbackState == Player.STATE_IDLE
    resumeState.value = null
    reconnect.reset()
    fallback.reset()
    resetAudioFallback(audioFallback, selector, keyState)
    player.seekTo(next, 0L)
    if (needsPrepare) player.prepare()
    player.play()
    urlState.value = null
    revisionState.intValue++
}

private fun scrubStep(
    player: ExoPlayer,
    inputState: MutableLongState,
    stepState: MutableLongState,
    targetState: MutableState<Long?>,
    wasPlayingState: MutableState<Boolean>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    direction: Int,
    speed: Int
) {
    val now = SystemClock.elapsedRealtime()
    // Repeated presses arriving faster than 180 ms only refresh the step time.
    if (speed > 0 && now - inputState.longValue < 180L) {
        // inputState is left unchanged, so a held key steps at most once per 180 ms window
        // measured from the last real step.
        stepState.longValue = now
        return
    }
    // Only the first step of a scrub saves play state and pauses. Later steps build on the stored
    // target, not the player position.
    if (targetState.value == null) {
        wasPlayingState.value = player.playWhenReady; player.pause()
        val startMs = player.currentPosition; targetState.value = startMs
    }
    // For example, with base 50000 and direction -1 at speed below 12, the target before bounding
    // is 40000.
    val stepMs = if (speed >= 12) 30_000 else 10_000
    val base = targetState.value ?: 0L
    val durationMs = ReceiverPlayback.duration(player.duration, durationAt(segments, videos, indexState.intValue))
    val target = ReceiverPlayback.position(base + stepMs * direction, durationMs)
    targetState.value = target
    stepState.longValue = now
    inputState.longValue = now
    // Sync-point seeks are used while stepping. finishScrub switches back to EXACT for the final
    // position.
    player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    player.seekTo(target)
    lastSeekState.longValue = target
    revisionState.intValue++
}

private fun finishScrub(
    player: ExoPlayer,
    fractionState: MutableState<Float?>,
    targetState: MutableState<Long?>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    wasPlayingState: MutableState<Boolean>
) {
    // A pending fraction takes precedence over the stepped target.
    val target = fractionState.value?.toLong() ?: targetState.value
    fractionState.value = null
    // Both are cleared before seeking, so the next scrub starts again from the player position.
    targetState.value = null
    if (target != null) {
        player.setSeekParameters(SeekParameters.EXACT)
        seek(player, indexState, segments, videos, lastSeekState, revisionState, target)
        // Playback resumes only if it was playing when the scrub began.
        if (wasPlayingState.value) player.play()
    }
}

private fun showControls(
    player: ExoPlayer,
    fractionState: MutableState<Float?>,
    targetState: MutableState<Long?>,
    indexState: MutableIntState,
    segments: List<Segment>?,
    videos: List<RVideo>,
    lastSeekState: MutableLongState,
    revisionState: MutableIntState,
    wasPlayingState: MutableState<Boolean>,
    focusedZoneState: MutableState<ReceiverControls.Zone>,
    controlsVisibleState: MutableState<Boolean>,
    initialZone: ReceiverControls.Zone = ReceiverControls.Zone.SEEK,
) {
    // Any scrub in progress is committed before the controls appear.
    finishScrub(
        player = player,
        fractionState = fractionState,
        targetState = targetState,
        indexState = indexState,
        segments = segments,
        videos = videos,
        lastSeekState = lastSeekState,
        revisionState = revisionState,
        wasPlayingState = wasPlayingState,
    )
    focusedZoneState.value = initialZone
    controlsVisibleState.value = true
    revisionState.intValue++
}
