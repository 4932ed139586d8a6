/*
 * Turns remote and media key presses into navigation for the moment player. The forward and back
 * branches both call advance with the full set of shared player state and differ only in dir. The
 * class is a (KeyEvent) -> Boolean, so it can be passed directly as a key-event callback. invoke
 * just delegates to onKeyEvent, whose result tells Compose whether the key was consumed.
 */
package app.belnevex.vault.ui

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.collections.HashMap
import kotlin.collections.Map

/** Листание пультом вперёд и назад; меню или вверх показывает управление. */
internal class MomentsAutoPlayerKeyHandler(
    private val scope: CoroutineScope,
    private val userPaused: MutableState<Boolean>,
    private val single: MutableState<Boolean>,
    private val fading: MutableState<Boolean>,
    private val plan: List<Segment>,
    private val manual: Boolean,
    private val onBack: () -> Unit,
    private val players: Array<ExoPlayer>,
    private val idx: MutableIntState,
    private val watch: LongArray,
    private val heat: HashMap<Int, Long>,
    private val onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    private val ctrl: LibraryController?,
    private val cur: MutableIntState,
    private val loadedIndices: IntArray,
    private val qualities: SnapshotStateList<String>,
    private val uriFor: (String) -> Uri,
    private val muted: MutableState<Boolean>,
    private val gateOpen: MutableState<Boolean>,
    private val transitionJob: MutableState<Job?>,
    private val alphas: Array<Animatable<Float, AnimationVector1D>>,
    private val playing: MutableState<Boolean>,
    private val hud: MutableState<String?>,
    private val controls: MutableState<Boolean>
) : ((KeyEvent) -> Boolean) {
    override fun invoke(
        event: KeyEvent,
    ): Boolean = onKeyEvent(event)

    /**
     * Returns true only for the listed keys, so any other key stays unconsumed and can reach other
     * handlers.
     */
    fun onKeyEvent(e: KeyEvent): Boolean {
        // Key-up events are ignored and left unconsumed. Without this check, one press of Right
        // would call advance twice, once on the down event and once on the up event.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Center and Enter are grouped with Right, so a select press on the remote moves
            // forward.
            Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.MediaNext -> {
                // dir = 1 is the only argument that differs from the Left branch below. Every
                // other holder is passed through by name.
                advance(
                    scope = scope, userPaused = userPaused, single = single,
                    fading = fading, plan = plan, manual = manual,
                    onBack = onBack, players = players, idx = idx,
                    watch = watch, heat = heat, onStats = onStats,
                    ctrl = ctrl, cur = cur, loadedIndices = loadedIndices,
                    qualities = qualities, uriFor = uriFor, muted = muted,
                    gateOpen = gateOpen, transitionJob = transitionJob, alphas = alphas,
                    playing = playing, hud = hud, dir = 1,
                )
                // The key counts as consumed whether or not advance actually moved.
                true
            }

            Key.DirectionLeft, Key.MediaPrevious -> {
                advance(
                    scope = scope, userPaused = userPaused, single = single,
                    fading = fading, plan = plan, manual = manual,
                    onBack = onBack, players = players, idx = idx,
                    watch = watch, heat = heat, onStats = onStats,
                    ctrl = ctrl, cur = cur, loadedIndices = loadedIndices,
                    qualities = qualities, uriFor = uriFor, muted = muted,
                    gateOpen = gateOpen, transitionJob = transitionJob, alphas = alphas,
                    playing = playing, hud = hud, dir = -1,
                )
                true
            }

            // Only ever sets controls to true; nothing in this handler sets it back to false.
            Key.Menu, Key.DirectionUp -> {
                controls.value = true
                true
            }

            else -> false
        }
    }
}
