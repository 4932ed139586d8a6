/*
 * Builds the trash dialog's confirm button as a composable lambda whose click action is remembered
 * against the player, scope, controller, videos, segment and callbacks. A click closes the dialog,
 * pauses playback, then launches a coroutine that deletes the video and navigates.
 */
package app.belnevex.vault.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the trash dialog: closes the dialog, pauses playback and deletes the video.
 */
internal fun PlayerScreenTrashButton(
    player: ExoPlayer,
    scope: CoroutineScope,
    controller: LibraryController,
    video: VideoEntity,
    nextVideo: VideoEntity?,
    segment: Segment?,
    onNext: (VideoEntity) -> Unit,
    onBack: () -> Unit,
    trashDlg: MutableState<Boolean>,
): @Composable () -> Unit = {
    val deleteVideoAction =
        remember<() -> Unit>(
            player,
            scope,
            controller,
            video,
            nextVideo,
            segment,
            onNext,
            onBack,
        ) {
            {
                // The dialog closes at once, before the deletion starts in the background.
                trashDlg.value = false
                player.pause()
                // deleteAndNavigate is a suspend function, so the non-suspending click handler
                // starts it here and returns before the deletion finishes.
                scope.launch {
                    // Navigation runs only after the deletion completes. It goes back whenever a
                    // segment is set or there is no distinct next video.
                    deleteAndNavigate(
                        controller = controller,
                        video = video,
                        nextVideo = nextVideo,
                        segment = segment,
                        onNext = onNext,
                        onBack = onBack,
                    )
                }
            }
        }
    TextButton(onClick = deleteVideoAction) {}
}
