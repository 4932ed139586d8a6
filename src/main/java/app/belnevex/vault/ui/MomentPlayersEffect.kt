/*
 * Bundles the screen's player state so it can be handed to Compose as a DisposableEffect body. The
 * class's function type, taking a DisposableEffectScope and returning a DisposableEffectResult, is
 * what lets an instance stand in for an effect lambda. No work happens until Compose calls invoke,
 * and the result startMomentPlayers returns is the handle Compose keeps for cleanup.
 */
package app.belnevex.vault.ui

import android.view.View
import android.view.Window
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.collections.HashMap

/**
 * Effect body for Compose's DisposableEffect. It captures every state holder the player setup
 * needs and forwards them to startMomentPlayers. The holders are shared objects, so writes
 * made there are visible to the rest of the screen.
 */
internal class MomentPlayersEffect(
    private val players: Array<ExoPlayer>,
    private val plan: List<Segment>,
    private val window: Window,
    private val view: View,
    private val app: App,
    private val aspects: SnapshotStateList<Float>,
    private val qualities: SnapshotStateList<String>,
    private val idx: MutableIntState,
    private val userPaused: MutableState<Boolean>,
    private val manual: Boolean,
    private val single: MutableState<Boolean>,
    private val cur: MutableIntState,
    private val fading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val muted: MutableState<Boolean>,
    private val gateOpen: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val watch: LongArray,
    private val heat: HashMap<Int, Long>,
    private val onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    private val ctrl: LibraryController?,
    private val loadedIndices: IntArray,
    private val uriFor: (String) -> Uri,
    private val transitionJob: MutableState<Job?>,
    private val playing: MutableState<Boolean>,
    private val alphas: Array<Animatable<Float, AnimationVector1D>>,
    private val hud: MutableState<String?>
) : ((DisposableEffectScope) -> DisposableEffectResult) {
    /**
     * Arguments go positionally, in startMomentPlayers' order rather than the constructor's: cur
     * comes before playing and idx here, and effectScope is appended last. Because cur and idx are
     * both MutableIntState and six holders are MutableState<Boolean>, swapping two of them would
     * still compile yet wire the wrong state. Any reordering must therefore be checked against
     * that function's parameter list. Compose runs the returned result's onDispose when the effect
     * leaves composition or its keys change.
     */
    override fun invoke(
        effectScope: DisposableEffectScope,
    ): DisposableEffectResult = startMomentPlayers(
                players, plan, window,
                view, app, aspects, qualities,
                cur, playing, manual, userPaused, idx,
                gateOpen, scope, single,
                fading, onBack, watch, heat,
                onStats, ctrl, loadedIndices, uriFor,
                muted, transitionJob, alphas, hud,
                effectScope,
            )
}
