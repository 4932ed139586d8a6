/*
 * Adds a moment to the video at the given position, labelled with a fixed prefix and fmt of the
 * position.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController

internal suspend fun addMomentLabel(controller: LibraryController, video: VideoEntity, pos: Long) =
    controller.addMoment(video.id, pos, "Метка ${fmt(pos)}")
