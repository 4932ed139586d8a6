package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController

/**
 * Stores the current favorite state of the video in the library.
 */
internal suspend fun toggleFavorite(
    controller: LibraryController,
    video: VideoEntity,
    favorite: MutableState<Boolean>,
) {
    // Stores favorite.value as it is and never inverts it, so the state must already hold the new
    // value.
    controller.setFavorite(listOf(video.id), favorite.value)
}
