/*
 * Private helpers for a video player screen, each acting on an ExoPlayer and on Compose state
 * holders passed in by the caller. A non-null Segment switches several helpers into moment mode,
 * where a user-pause flag, a pause menu and a Gate decide whether playback may continue.
 * playerSessionEffect wires up the player listener, immersive system bars, an audio device
 * callback and a lock-time flush, and undoes them all on dispose. Scrubbing is a sequence: scrubTo
 * for each drag event, then finishScrub once when the drag ends.
 */
package app.belnevex.vault.ui

import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.os.SystemClock
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.PlaybackActions
import app.belnevex.vault.player.PlaybackResume
import app.belnevex.vault.player.PlaybackVolumeChoice
import app.belnevex.vault.player.confirmPlaybackVolume

/**
 * Hides the pause menu and the controls without touching userPaused or the player, so the moment
 * stays paused.
 */
private fun leaveMomentPaused(
    pauseMenuShown: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
) {
    pauseMenuShown.value = false
    showControls.value = false
}

/**
 * Clears both pause flags and then lets the player run only when momentGate is NONE, so an open
 * gate keeps it paused even after a resume request. A segment counts as finished when the player
 * has ended or the position has reached endMs: for example, at position 30200 with endMs 30000 and
 * advance false, it seeks back to startMs. With advance true, onAdvance(1) fires only while
 * segmentAdvanced is still false.
 */
private fun resumeMoment(
    segment: Segment?,
    player: ExoPlayer,
    advance: Boolean,
    onAdvance: (Int) -> Unit,
    pauseMenuShown: MutableState<Boolean>,
    userPaused: MutableState<Boolean>,
    segmentAdvanced: MutableState<Boolean>,
    momentGate: MutableState<Gate>,
) {
    pauseMenuShown.value = false
    userPaused.value = false
    // A finished segment either replays from its start or hands over to the next one, once.
    if (segment != null &&
        (player.playbackState == Player.STATE_ENDED || player.currentPosition >= segment.endMs)) {
        if (!advance) {
            player.seekTo(segment.startMs)
        } else if (!segmentAdvanced.value) {
            segmentAdvanced.value = true
            onAdvance(1)
        }
    }
    player.playWhenReady = momentGate.value == Gate.NONE
}

/**
 * The pause menu only intercepts back in moment mode. Without a segment, back always calls onExit.
 */
private fun handleBack(
    segment: Segment?,
    onExit: () -> Unit,
    pauseMenuShown: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
) {
    if (segment != null && pauseMenuShown.value) {
        leaveMomentPaused(pauseMenuShown, showControls)
    } else {
        onExit()
    }
}

private fun DisposableEffectScope.playerSessionEffect(
    player: ExoPlayer,
    window: Window,
    view: View,
    manager: AudioManager,
    app: App,
    listener: Player.Listener,
    deviceCallback: AudioDeviceCallback,
    segment: Segment?,
    controller: LibraryController,
    video: VideoEntity,
    watchedMs: LongArray,
    pendingMoments: HashMap<Int, Long>,
): DisposableEffectResult {
    player.addListener(listener)
    val insetsController: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, view)
    // With this behavior the hidden bars can come back briefly on a swipe.
    insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insetsController.hide(WindowInsetsCompat.Type.systemBars())
    manager.registerAudioDeviceCallback(deviceCallback, null)
    // Hands the unsaved watch time, pending moments and (outside segments) the resume point
    // to the controller when the session locks.
    val flushBeforeLock: () -> Unit = {
        val watched = watchedMs[0]
        watchedMs[0] = 0L
        val moments = HashMap(pendingMoments)
        pendingMoments.clear()
        var resumeAt: Long? = null
        if (segment == null) {
            // Falls back to the stored duration while the player reports TIME_UNSET.
            val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: video.durationMs
            resumeAt = PlaybackResume.position(
                player.currentPosition,
                duration,
                player.playbackState == Player.STATE_ENDED,
            )
        }
        controller.flushBeforeLock(video.id, watched, moments, resumeAt)
    }
    // Inserted at the front of the list, ahead of any lock listeners added earlier.
    app.session.lockListeners.add(0, flushBeforeLock)
    // Each setup step above is undone here.
    return onDispose {
        app.session.lockListeners.remove(flushBeforeLock)
        manager.unregisterAudioDeviceCallback(deviceCallback)
        player.removeListener(listener)
        insetsController.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * In moment mode, a playing, not user-paused player is paused and marked as user-paused. Otherwise
 * resumeMoment runs, which applies the segment-end and gate rules. Whole-video playback goes to
 * PlaybackActions.toggle. The interactions counter rises on every call.
 */
private fun togglePlayback(
    segment: Segment?,
    player: ExoPlayer,
    userPaused: MutableState<Boolean>,
    advance: Boolean,
    onAdvance: (Int) -> Unit,
    pauseMenuShown: MutableState<Boolean>,
    segmentAdvanced: MutableState<Boolean>,
    momentGate: MutableState<Gate>,
    interactions: MutableIntState,
) {
    if (segment != null) {
        if (!userPaused.value && player.playWhenReady) {
            userPaused.value = true
            player.pause()
        } else {
            resumeMoment(segment, player, advance, onAdvance, pauseMenuShown, userPaused, segmentAdvanced, momentGate)
        }
    } else {
        PlaybackActions.toggle(player)
    }
    interactions.intValue = interactions.intValue + 1
}

private fun scrubTo(
    player: ExoPlayer,
    scrubbing: MutableState<Boolean>,
    resumeAfterScrub: MutableState<Boolean>,
    scrubPosition: MutableFloatState,
    lastScrubSeek: MutableLongState,
    interactions: MutableIntState,
    position: Float,
) {
    // Only the first drag event records whether the player was playing, switches to fast keyframe
    // seeking and pauses.
    if (!scrubbing.value) {
        scrubbing.value = true
        resumeAfterScrub.value = player.playWhenReady
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        player.pause()
    }
    scrubPosition.floatValue = position
    // Seeks while dragging are throttled to one per 100 ms.
    val uptimeMillis = SystemClock.uptimeMillis()
    // With a seek at uptime 1000, an event at 1080 is skipped and one at 1120 seeks. scrubPosition
    // is still updated every time, so finishScrub gets the latest value.
    if (uptimeMillis - lastScrubSeek.longValue > 100L) {
        lastScrubSeek.longValue = uptimeMillis
        player.seekTo(position.toLong())
    }
    interactions.intValue = interactions.intValue + 1
}

private fun finishScrub(
    player: ExoPlayer,
    segment: Segment?,
    scrubPosition: MutableFloatState,
    resumeAfterScrub: MutableState<Boolean>,
    momentGate: MutableState<Gate>,
    userPaused: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
) {
    // Restores exact seeking and makes one final, unthrottled seek to the last dragged position.
    player.setSeekParameters(SeekParameters.EXACT)
    player.seekTo(scrubPosition.floatValue.toLong())
    // Playback resumes only if it was playing before the drag, the gate is clear and, in moment
    // mode, the user has not paused.
    if (resumeAfterScrub.value && momentGate.value == Gate.NONE && (segment == null || !userPaused.value)) {
        player.play()
    }
    scrubbing.value = false
}

private fun showPauseMenu(
    player: ExoPlayer,
    userPaused: MutableState<Boolean>,
    pauseMenuShown: MutableState<Boolean>,
) {
    // Marked as a user pause so that togglePlayback resumes instead of pausing again.
    userPaused.value = true
    player.pause()
    pauseMenuShown.value = true
}

private fun closePauseMenuAnd(action: () -> Unit, pauseMenuShown: MutableState<Boolean>) {
    // The menu is hidden before the action runs.
    pauseMenuShown.value = false
    action()
}

private fun onVolumeChoice(
    manager: AudioManager,
    player: ExoPlayer,
    volumeChosen: MutableState<Boolean>,
    momentGate: MutableState<Gate>,
    choice: PlaybackVolumeChoice,
) {
    // The player is passed both in a list and on its own. The first callback stores whether a
    // volume was chosen, and the second clears the gate so playback may start.
    confirmPlaybackVolume(choice, manager, listOf(player), player, { volumeChosen.value = it }, {
        momentGate.value = Gate.NONE
    })
}
