package app.belnevex.vault.ui

import android.net.Uri
import androidx.annotation.OptIn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.MomentQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One neighbour transition on the single-player path. No-op while a fade
 * runs or the user has paused. Without a neighbour, an automatic forward
 * step leaves the player. Otherwise flushes the outgoing moment's stats,
 * loads the neighbour into the current player, sets its volume and plays
 * it unless the gate is closed or the user has paused.
 */
@OptIn(UnstableApi::class)
private fun advanceSingle(
    scope: kotlinx.coroutines.CoroutineScope,
    fading: androidx.compose.runtime.MutableState<Boolean>,
    userPaused: androidx.compose.runtime.MutableState<Boolean>,
    plan: List<Segment>,
    manual: Boolean,
    onBack: () -> Unit,
    players: Array<ExoPlayer>,
    idx: MutableIntState,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    cur: MutableIntState,
    loadedIndices: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    muted: androidx.compose.runtime.MutableState<Boolean>,
    gateOpen: androidx.compose.runtime.MutableState<Boolean>,
    transitionJob: androidx.compose.runtime.MutableState<Job?>,
    dir: Int,
) {
    if (fading.value || userPaused.value) return
    transitionJob.value = scope.launch {
        // Checked again because the state can change between launch and the coroutine starting.
        if (fading.value || userPaused.value) return@launch
        fading.value = true
        val i = MomentQueue.neighbour(idx.intValue, plan.size, dir)
        // Fading is released before leaving so later steps are not blocked. A manual step, or a
        // backward step with no neighbour, stays put.
        if (i == null) { fading.value = false; if (dir > 0 && !manual) onBack(); return@launch }
        // This must run before idx changes, so the watch time and heat go to the outgoing moment's
        // video.
        flushStats(watch, heat, onStats, ctrl, scope, plan[idx.intValue].video.id, false)
        val p = players[cur.intValue]
        load(plan, players, loadedIndices, qualities, uriFor, p, i)
        idx.intValue = i
        p.volume = volumeFor(muted, 1f)
        p.playWhenReady = gateOpen.value && !userPaused.value
        fading.value = false
    }
}

/** Whether the error came from initialising or querying a decoder. */
private fun isDecoderTrouble(e: PlaybackException): Boolean =
    e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
        e.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED

/**
 * Switches to single-player playback. Runs once: later calls return while
 * the busy flag is set. Cancels the running transition, stops and clears the
 * inactive player and shows only the current one. If the current moment
 * failed, it is loaded again; if the current player still reports an error
 * and the user hasn't paused, a hint is shown and playback moves forward.
 */
@OptIn(UnstableApi::class)
private fun goSingle(
    players: Array<ExoPlayer>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    transitionJob: androidx.compose.runtime.MutableState<Job?>,
    fading: androidx.compose.runtime.MutableState<Boolean>,
    cur: MutableIntState,
    alphas: Array<Animatable<Float, AnimationVector1D>>,
    plan: List<Segment>,
    muted: androidx.compose.runtime.MutableState<Boolean>,
    idx: MutableIntState,
    loadedIndices: IntArray,
    qualities: SnapshotStateList<String>,
    uriFor: (String) -> Uri,
    gateOpen: androidx.compose.runtime.MutableState<Boolean>,
    userPaused: androidx.compose.runtime.MutableState<Boolean>,
    hud: androidx.compose.runtime.MutableState<String>,
    manual: Boolean,
    onBack: () -> Unit,
    watch: LongArray,
    heat: HashMap<Int, Long>,
    onStats: (String, Long, Map<Int, Long>) -> Unit,
    ctrl: LibraryController,
    failedCur: Boolean,
) {
    if (busy.value) return
    busy.value = true
    // Cancelled so a pending transition cannot change the players or alphas after this switch.
    transitionJob.value?.cancel()
    fading.value = true
    // Tear the inactive player down.
    val other = 1 - cur.intValue
    // Stopping and clearing the inactive player keeps it from playing or buffering behind the
    // visible one. The index 1 - cur assumes cur is 0 or 1.
    players[other].stop()
    players[other].clearMediaItems()
    scope.launch {
        try {
            alphas[other].snapTo(0f)
            alphas[cur.intValue].snapTo(1f)
            players[cur.intValue].volume = volumeFor(muted, 1f)
            // getOrNull keeps an idx outside the plan, such as with an empty plan, from throwing.
            if (failedCur && plan.getOrNull(idx.intValue) != null) {
                val p = players[cur.intValue]
                load(plan, players, loadedIndices, qualities, uriFor, p, idx.intValue)
                p.volume = volumeFor(muted, 1f)
                p.playWhenReady = gateOpen.value && !userPaused.value
            }
        } finally {
            // Cleared even if the coroutine is cancelled during a snap. A stuck flag would make
            // every later advanceSingle return at once.
            fading.value = false
        }
        // This runs after fading is cleared, because advanceSingle does nothing while a fade is
        // marked. A paused user keeps the failing moment on screen.
        if (userPaused.value || players[cur.intValue].playerError == null) return@launch
        hud.value = "Этот момент не воспроизводится, дальше"
        advanceSingle(scope, fading, userPaused, plan, manual, onBack, players, idx,
            watch, heat, onStats, ctrl, cur, loadedIndices, qualities, uriFor, muted,
            gateOpen, transitionJob, dir = 1)
    }
}
