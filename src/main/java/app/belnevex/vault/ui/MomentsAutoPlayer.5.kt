package app.belnevex.vault.ui

import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.Window
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.MomentPauseCoordinator
import app.belnevex.vault.player.PlaybackVolumeChoice
import app.belnevex.vault.player.confirmPlaybackVolume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Pause both players and open the moment menu; the active player keeps its volume and
 * the standby player is muted and seeked to its preloaded segment.
 */
private fun openMomentMenu(
    players: Array<ExoPlayer>,
    list: List<Segment>,
    preloadPos: IntArray,
    momentPauseCoordinator: MomentPauseCoordinator,
    momentPaused: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    overlayVisible: MutableState<Boolean>,
    active: MutableIntState,
    volumeOn: MutableState<Boolean>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    menuOpen: MutableState<Boolean>,
) {
    momentsAutoPlayerLambda36(momentPaused, true)
    // The job is read before its slot is cleared so the cancelled instance can still be passed to
    // the pause coordinator below.
    val job = momentsAutoPlayerLambda53(actionJob)
    job?.cancel()
    momentsAutoPlayerLambda54(actionJob, null)
    for (p in players) p.pause()
    momentsAutoPlayerLambda24(overlayVisible, false)
    val cur = momentsAutoPlayerLambda17(active)
    // This assumes exactly two players with active at 0 or 1; when cur is 1, other is 0.
    val other = 1 - cur
    players[cur].volume = momentsAutoPlayerVolumeFor(volumeOn, 1f)
    players[other].volume = 0f
    // Seek the standby player to its preloaded segment start while paused so resume is instant.
    list.getOrNull(preloadPos[other])?.let { players[other].seekTo(it.startMs) }
    // Snapping the crossfade ends any fade in progress, leaving the active player fully shown and
    // the standby hidden for the whole pause.
    momentPauseCoordinator.pause(job) {
        crossfade[cur].snapTo(1f)
        crossfade[other].snapTo(0f)
    }
    // The menu flag is set last, after both players are already paused and the volumes are
    // settled.
    momentsAutoPlayerLambda33(menuOpen, true)
}

/** Close the moment menu and resume the active moment from its current position. */
private fun resumeMoment(
    momentPauseCoordinator: MomentPauseCoordinator,
    menuOpen: MutableState<Boolean>,
    pausedByMenu: MutableState<Boolean>,
    list: List<Segment>,
    players: Array<ExoPlayer>,
    isRewind: Boolean,
    momentPaused: MutableState<Boolean>,
    momentIndex: MutableIntState,
    active: MutableIntState,
    scope: CoroutineScope,
    slowLoad: MutableState<Boolean>,
    quickPause: MutableState<Boolean>,
    saveMomentStats: () -> Unit,
    momentEnds: LongArray,
    pauseOffsets: HashMap<Int, Long>,
    persist: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    preloadPos: IntArray,
    previews: SnapshotStateList<String>,
    resolveExportUri: (String) -> Uri,
    wantMirror: MutableState<Boolean>,
    volumeChosen: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    volumeOn: MutableState<Boolean>,
    presentError: MutableState<String?>,
) {
    // Both menu flags are cleared before the coordinator resumes, so the resume callback runs with
    // the menu already marked closed.
    momentsAutoPlayerLambda33(menuOpen, false)
    momentsAutoPlayerLambda30(pausedByMenu, false)
    momentPauseCoordinator.resume {
        resumeActiveMoment(
            list,
            players,
            isRewind,
            momentPaused,
            momentIndex,
            active,
            scope,
            slowLoad,
            quickPause,
            saveMomentStats,
            momentEnds,
            pauseOffsets,
            persist,
            ctrl,
            preloadPos,
            previews,
            resolveExportUri,
            wantMirror,
            volumeChosen,
            actionJob,
            crossfade,
            volumeOn,
            presentError,
        )
    }
}

/**
 * Continue the current moment after the menu closes: advance when the player failed or the
 * segment is over, loop back to its start when [isRewind] is set, otherwise play on.
 */
private fun resumeActiveMoment(
    list: List<Segment>,
    players: Array<ExoPlayer>,
    isRewind: Boolean,
    momentPaused: MutableState<Boolean>,
    momentIndex: MutableIntState,
    active: MutableIntState,
    scope: CoroutineScope,
    slowLoad: MutableState<Boolean>,
    quickPause: MutableState<Boolean>,
    saveMomentStats: () -> Unit,
    momentEnds: LongArray,
    pauseOffsets: HashMap<Int, Long>,
    persist: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    preloadPos: IntArray,
    previews: SnapshotStateList<String>,
    resolveExportUri: (String) -> Uri,
    wantMirror: MutableState<Boolean>,
    volumeChosen: MutableState<Boolean>,
    actionJob: MutableState<Job?>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    volumeOn: MutableState<Boolean>,
    presentError: MutableState<String?>,
) {
    // The paused flag is cleared even when no segment matches the index and the function returns
    // early.
    momentsAutoPlayerLambda36(momentPaused, false)
    // An out-of-range index means nothing plays and nothing advances.
    val seg = list.getOrNull(momentsAutoPlayerLambda20(momentIndex)) ?: return
    val player = players[momentsAutoPlayerLambda17(active)]
    when {
        // A player error wins over every other case: the moment advances even if the position is
        // still inside the segment.
        player.playerError != null -> {
            momentsAutoPlayerAdvance(
                scope,
                momentPaused,
                slowLoad,
                quickPause,
                list,
                isRewind,
                saveMomentStats,
                players,
                momentIndex,
                momentEnds,
                pauseOffsets,
                persist,
                ctrl,
                active,
                preloadPos,
                previews,
                resolveExportUri,
                wantMirror,
                volumeChosen,
                actionJob,
                crossfade,
                volumeOn,
                presentError,
            )
        }
        // Both checks must hold to play on. For a segment from 10000 to 15000 ms, position 12000
        // continues, while 15000 or an ended player falls through to rewind or advance.
        player.playbackState != Player.STATE_ENDED && player.currentPosition < seg.endMs -> {
            // Still inside the segment: continue from the current position.
            player.playWhenReady = momentsAutoPlayerLambda57(volumeChosen)
        }
        // Rewind is reached only once the segment is over, so a mid-segment resume never jumps
        // back to the start.
        isRewind -> {
            // At the endpoint: loop straight back to the moment's start.
            player.seekTo(seg.startMs)
            player.playWhenReady = momentsAutoPlayerLambda57(volumeChosen)
        }
        else ->
            momentsAutoPlayerAdvance(
                scope,
                momentPaused,
                slowLoad,
                quickPause,
                list,
                isRewind,
                saveMomentStats,
                players,
                momentIndex,
                momentEnds,
                pauseOffsets,
                persist,
                ctrl,
                active,
                preloadPos,
                previews,
                resolveExportUri,
                wantMirror,
                volumeChosen,
                actionJob,
                crossfade,
                volumeOn,
                presentError,
            )
    }
}

/**
 * Restart runs only when the menu is closed; with the menu open, the moment leaves its paused
 * state and restart is skipped.
 */
private fun resumeMomentLambda66Lambda65(
    restart: () -> Unit,
    menuOpen: MutableState<Boolean>,
    momentPauseCoordinator: MomentPauseCoordinator,
    pausedByMenu: MutableState<Boolean>,
) {
    if (momentsAutoPlayerLambda32(menuOpen)) {
        momentsAutoPlayerLeaveMomentPaused(momentPauseCoordinator, menuOpen, pausedByMenu)
        return
    }
    restart()
}

/**
 * Attach a listener to each player, load the first two moments, hide the system bars and
 * register a lock listener; disposal undoes the registrations.
 */
private fun momentsAutoPlayerLambda75Lambda74(
    players: Array<ExoPlayer>,
    list: List<Segment>,
    window: Window,
    view: View,
    app: App,
    previews: SnapshotStateList<String>,
    provisioned: SnapshotStateList<String>,
    moments: MutableIntState,
    wantMirror: MutableState<Boolean>,
    isRewind: Boolean,
    slowLoad: MutableState<Boolean>,
    momentIndex: MutableIntState,
    slowLoadPreloadedIdx: MutableState<Boolean>,
    scope: CoroutineScope,
    quickPause: MutableState<Boolean>,
    userPaused: MutableState<Boolean>,
    advance: () -> Unit,
    momentEnds: LongArray,
    pauseOffsets: HashMap<Int, Long>,
    persist: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    preloadPos: IntArray,
    resolveExportUri: (String) -> Uri,
    volumeOn: MutableState<Boolean>,
    quality: MutableState<Boolean>,
    crossfade: Array<Animatable<Float, AnimationVector1D>>,
    wantInfo: MutableState<Boolean>,
    dispose: DisposableEffectScope,
): DisposableEffectResult {
    // Listeners are kept in slot order so disposal removes exactly the instance added to each
    // player.
    val listeners =
        players.mapIndexed { slot, p ->
            MomentsAutoPlayerListener(
                    previews,
                    slot,
                    provisioned,
                    moments,
                    wantMirror,
                    isRewind,
                    p,
                    list,
                    slowLoad,
                    momentIndex,
                    slowLoadPreloadedIdx,
                    scope,
                    quickPause,
                    userPaused,
                    advance,
                    players,
                    momentEnds,
                    pauseOffsets,
                    persist,
                    ctrl,
                    preloadPos,
                    resolveExportUri,
                    volumeOn,
                    quality,
                    crossfade,
                    wantInfo,
                )
                .also(p::addListener)
        }

    // Load the first moment on player 0 and the second on player 1.
    if (list.isNotEmpty()) {
        momentsAutoPlayerLoad(list, players, preloadPos, provisioned, resolveExportUri, players[0], 0)
    }
    // With a single moment only player 0 is loaded, and player 1 stays empty.
    if (list.size > 1) {
        momentsAutoPlayerLoad(list, players, preloadPos, provisioned, resolveExportUri, players[1], 1)
    }
    // Only player 0 gets a volume here, as it holds the first moment.
    players[0].volume = momentsAutoPlayerVolumeFor(volumeOn, 1f)
    // Immersive: hide the system bars while this screen is shown.
    val insets = WindowCompat.getInsetsController(window, view)
    // Swiping shows the bars only temporarily; they hide again on their own.
    insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insets.hide(WindowInsetsCompat.Type.systemBars())
    // Flush the current moment's stats when the app locks.
    val flushOnLock: () -> Unit = {
        flushStatsOnLock(list, momentIndex, momentEnds, pauseOffsets, persist, ctrl, scope)
    }
    // The lambda is inserted at index 0, ahead of any listeners already registered.
    app.session.lockListeners.add(0, flushOnLock)
    return dispose.onDispose {
        // Removal matches on this same lambda instance, so the reference must be the one that was
        // added; a fresh lambda would not be found.
        app.session.lockListeners.remove(flushOnLock)
        players.forEachIndexed { i, p -> p.removeListener(listeners[i]) }
        // Undoes the hide above so the bars return when this screen leaves.
        insets.show(WindowInsetsCompat.Type.systemBars())
    }
}

private fun flushStatsOnLock(
    list: List<Segment>,
    momentIndex: MutableIntState,
    momentEnds: LongArray,
    pauseOffsets: HashMap<Int, Long>,
    persist: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    scope: CoroutineScope,
) {
    // If the index is out of range when the lock fires, no stats are flushed.
    val movingAtLock = list.getOrNull(momentsAutoPlayerLambda20(momentIndex))
    if (movingAtLock != null) {
        momentsAutoPlayerFlushStats(momentEnds, pauseOffsets, persist, ctrl, scope, movingAtLock.video.id, true)
    }
}

private fun momentsAutoPlayerLambda84(cameraDim: MutableFloatState): Float {
    return cameraDim.floatValue
}

private fun momentsAutoPlayerLambda109Lambda108(function: () -> Unit, state: MutableState<Boolean>) {
    // The state is cleared before the function runs, so the function sees it already false.
    momentsAutoPlayerLambda33(state, false)
    function()
}

private fun momentsAutoPlayerLambda113Lambda112(audio: AudioManager, players: Array<ExoPlayer>,
    active: MutableIntState, volumeConfirmOpen: MutableState<Boolean>,
    volumeAudioScope: MutableState<Boolean>, choice: PlaybackVolumeChoice) {
    confirmPlaybackVolume(
        choice, audio, players.asList(),
        players[momentsAutoPlayerLambda17(active)],
        {
            momentsAutoPlayerLambda27(volumeConfirmOpen, it)
        },
        {
            momentsAutoPlayerLambda58(volumeAudioScope, true)
        },
    )
}

private fun momentsAutoPlayerLambda12(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun momentsAutoPlayerLambda15(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun momentsAutoPlayerLambda18(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun momentsAutoPlayerLambda21(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun momentsAutoPlayerLambda42(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun momentsAutoPlayerLambda45(state: MutableState<String>, s: String) {
    state.value = s
}

private fun momentsAutoPlayerLambda54(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun momentsAutoPlayerLambda85(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
