/*
 * Reacts to events from one ExoPlayer among the moment players and writes the results into shared
 * screen state. Size changes fill that player's slots in aspects and qualities. Play-state, end
 * and error events act only when index equals cur, so players that are not on screen cannot steer
 * playback. On an end or an error the listener loops, calls advance or calls goSingle.
 */
package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.collections.HashMap
import kotlin.collections.Map

/**
 * index selects this player's entries in aspects and qualities and is compared with cur, while idx
 * is a separate position in plan.
 */
internal class MomentsAutoPlayerListener(
    private val aspects: SnapshotStateList<Float>,
    private val index: Int,
    private val qualities: SnapshotStateList<String>,
    private val cur: MutableIntState,
    private val playing: MutableState<Boolean>,
    private val manual: Boolean,
    private val player: ExoPlayer,
    private val plan: List<Segment>,
    private val userPaused: MutableState<Boolean>,
    private val idx: MutableIntState,
    private val gateOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val single: MutableState<Boolean>,
    private val fading: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val players: Array<ExoPlayer>,
    private val watch: LongArray,
    private val heat: HashMap<Int, Long>,
    private val onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    private val ctrl: LibraryController?,
    private val loadedIndices: IntArray,
    private val uriFor: (String) -> Uri,
    private val muted: MutableState<Boolean>,
    private val transitionJob: MutableState<Job?>,
    private val alphas: Array<Animatable<Float, AnimationVector1D>>,
    private val hud: MutableState<String?>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // A zero width or height would divide by zero, so such updates keep the previous values.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Corrects for non-square pixels: a 1440x1080 frame with pixelWidthHeightRatio 1.333
            // gives 1440 × 1.333 / 1080 ≈ 1.78, the same as a square-pixel 1920x1080 frame.
            aspects[index] = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            qualities[index] = VideoQuality.label(videoSize.width, videoSize.height)
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Players that are not current cannot flip the shared playing flag.
        if (index == cur.intValue) playing.value = isPlaying
    }
    override fun onPlaybackStateChanged(state: Int) {
        // While the user has paused, an ended stream neither loops nor advances.
        if (userPaused.value) return
        if (state == Player.STATE_ENDED && index == cur.intValue) {
            // Outside manual mode, the end of the stream calls advance without a dir, so advance's
            // default direction applies.
            if (manual) {
                // The moment replays from its start, looked up in plan by idx rather than cur. It
                // resumes only if gateOpen is true; otherwise the player waits at the start.
                player.seekTo(plan[idx.intValue].startMs)
                player.playWhenReady = gateOpen.value
            } else advance(
                scope = scope, userPaused = userPaused, single = single,
                fading = fading, plan = plan, manual = manual,
                onBack = onBack, players = players, idx = idx,
                watch = watch, heat = heat, onStats = onStats,
                ctrl = ctrl, cur = cur, loadedIndices = loadedIndices,
                qualities = qualities, uriFor = uriFor, muted = muted,
                gateOpen = gateOpen, transitionJob = transitionJob, alphas = alphas,
                playing = playing, hud = hud,
            )
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        // При сбое декодера переходим в одиночный режим, иначе пропускаем текущий момент.
        if (!single.value && isDecoderTrouble(error)) {
            // failedCur tells goSingle whether the failing player is the visible one. Once single
            // is true this branch is skipped, and later decoder errors fall through to the skip
            // path below.
            goSingle(
                players = players, scope = scope, single = single,
                transitionJob = transitionJob, fading = fading, cur = cur,
                alphas = alphas, plan = plan, muted = muted,
                idx = idx, loadedIndices = loadedIndices, qualities = qualities,
                uriFor = uriFor, gateOpen = gateOpen, userPaused = userPaused,
                hud = hud, manual = manual, onBack = onBack,
                watch = watch, heat = heat, onStats = onStats,
                ctrl = ctrl,
                failedCur = index == cur.intValue,
            )
            // Keeps a decoder error from also triggering the notice and the advance.
            return
        }
        if (index == cur.intValue) {
            hud.value = "Этот момент не воспроизводится, дальше"
            // The notice above is shown even while paused, but advance runs only if userPaused is
            // false.
            if (!userPaused.value) advance(
                scope = scope, userPaused = userPaused, single = single,
                fading = fading, plan = plan, manual = manual,
                onBack = onBack, players = players, idx = idx,
                watch = watch, heat = heat, onStats = onStats,
                ctrl = ctrl, cur = cur, loadedIndices = loadedIndices,
                qualities = qualities, uriFor = uriFor, muted = muted,
                gateOpen = gateOpen, transitionJob = transitionJob, alphas = alphas,
                playing = playing, hud = hud,
            )
        }
    }
}
