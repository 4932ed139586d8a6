package app.belnevex.vault.ui

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment

/**
 * Deletes the video, then moves on to the next one outside a segment, or leaves the player.
 */
internal suspend fun deleteAndNavigate(
    controller: LibraryController,
    video: VideoEntity,
    nextVideo: VideoEntity?,
    segment: Segment?,
    onNext: (VideoEntity) -> Unit,
    onBack: () -> Unit,
) {
    controller.delete(listOf(video.id))
    // Inside a segment, with no next video, or when the next video is the deleted one, this ends
    // in onBack.
    if (segment == null && nextVideo != null && nextVideo.id != video.id) {
        onNext(nextVideo)
    } else {
        onBack()
    }
}
