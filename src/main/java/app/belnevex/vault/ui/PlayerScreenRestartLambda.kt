package app.belnevex.vault.ui

import androidx.compose.runtime.Composer
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.PlaybackBrightness
import app.belnevex.vault.player.PlaybackOrientation

/**
 * Recomposition entry of the player screen: hands the captured arguments back to the screen
 * together with the composer and the change flags.
 */
class PlayerScreenRestartLambda(
    val activity: FragmentActivity,
    val app: App,
    val controller: LibraryController,
    val video: VideoEntity,
    val playable: List<VideoEntity>,
    val onNext: (VideoEntity) -> Unit,
    val segment: Segment?,
    val parentPrefix: String?,
    val onOpenSegment: (Segment) -> Unit,
    val fromMixCard: Boolean,
    val sessionId: Long?,
    val brightness: PlaybackBrightness,
    val orientation: PlaybackOrientation,
    val onBack: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Receives the composer and force for this restart. The captured changed, changed1 and
     * defaults flags go back unchanged, and force is passed as a separate argument.
     */
    override fun invoke(
        composer: Composer,
        force: Int,
    ) {
        // All arguments are positional, so their order must match restartPlayerScreen exactly.
        // changed, changed1 and defaults share a type, so swapping them would still compile.
        restartPlayerScreen(
            activity,
            app,
            controller,
            video,
            playable,
            onNext,
            segment,
            parentPrefix,
            onOpenSegment,
            fromMixCard,
            sessionId,
            brightness,
            orientation,
            onBack,
            changed,
            changed1,
            defaults,
            composer,
            force,
        )
    }
}
