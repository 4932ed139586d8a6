package app.belnevex.vault.ui

import android.media.AudioManager
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import kotlinx.coroutines.CoroutineScope

/**
 * Disposable effect body of the player screen: forwards the captured state to the effect.
 */
class PlayerScreenEffectLambda(
    val player: ExoPlayer,
    val window: Window?,
    val view: View,
    val audioManager: AudioManager,
    val app: App,
    val muted: MutableState<Boolean>,
    val fav: MutableState<Boolean>,
    val controlsVisible: MutableState<Boolean>,
    val segment: Segment?,
    val fromMixCard: Boolean,
    val onOpenSegment: (Segment) -> Unit,
    val video: VideoEntity,
    val scope: CoroutineScope,
    val onNext: (VideoEntity) -> Unit,
    val position: MutableState<Long>,
    val duration: MutableState<Long>,
    val playing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val controller: LibraryController,
    val nextVideo: VideoEntity?,
    val speed: MutableFloatState,
    val resizeMode: MutableState<Int>,
    val locked: MutableState<Boolean>,
    val lastSavedAt: LongArray,
    val savedPositions: HashMap<String, Long>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Arguments are positional, so their order must match playerScreenEffect exactly. Several
     * neighbours share a type: muted, fav and controlsVisible are MutableState<Boolean>, and
     * position and duration are MutableState<Long>. A swap among them would still compile.
     * lastSavedAt and savedPositions are the same mutable instances the screen holds, so the
     * effect's writes are visible there.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        playerScreenEffect(
            player,
            window,
            view,
            audioManager,
            app,
            muted,
            fav,
            controlsVisible,
            segment,
            fromMixCard,
            onOpenSegment,
            video,
            scope,
            onNext,
            position,
            duration,
            playing,
            error,
            controller,
            nextVideo,
            speed,
            resizeMode,
            locked,
            lastSavedAt,
            savedPositions,
            effectScope,
        )
}
