/*
 * Packs the state needed to resume the active moment into a no-argument function object, so it can
 * be passed wherever a () -> Unit callback is expected. Construction only stores references; each
 * call of invoke runs resumeActiveMoment once.
 */
package app.belnevex.vault.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.collections.HashMap

/**
 * The constructor lists its parameters in the order the call passes them, and the call is
 * positional. idx and cur share a type, and several MutableState<Boolean> holders share another,
 * so a mismatched reorder would still compile. Keep both lists in step when adding or moving a
 * parameter.
 */
internal class ResumeMomentAction(
    private val plan: List<Segment>,
    private val players: Array<ExoPlayer>,
    private val manual: Boolean,
    private val userPaused: MutableState<Boolean>,
    private val idx: MutableIntState,
    private val cur: MutableIntState,
    private val scope: CoroutineScope,
    private val single: MutableState<Boolean>,
    private val fading: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val watch: LongArray,
    private val heat: HashMap<Int, Long>,
    private val onStats: ((String, Long, Map<Int, Long>) -> Unit)?,
    private val ctrl: LibraryController?,
    private val loadedIndices: IntArray,
    private val qualities: SnapshotStateList<String>,
    private val uriFor: (String) -> Uri,
    private val muted: MutableState<Boolean>,
    private val gateOpen: MutableState<Boolean>,
    private val transitionJob: MutableState<Job?>,
    private val alphas: Array<Animatable<Float, AnimationVector1D>>,
    private val playing: MutableState<Boolean>,
    private val hud: MutableState<String?>
) : (() -> Unit) {
    /**
     * Every argument is forwarded unchanged; all the logic lives in resumeActiveMoment.
     */
    override fun invoke(): Unit = resumeActiveMoment(
                plan, players, manual, userPaused,
                idx, cur, scope, single,
                fading, onBack, watch,
                heat, onStats, ctrl,
                loadedIndices, qualities, uriFor,
                muted, gateOpen, transitionJob,
                alphas, playing, hud,
            )
}
