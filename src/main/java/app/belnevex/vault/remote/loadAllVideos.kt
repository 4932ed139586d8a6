package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.VideoEntity

/**
 * Every video row outside the trash: the server answers 404 for trashed ones, so a plan leaves them out.
 */
internal suspend fun loadAllVideos(dao: LibraryDao): List<VideoEntity> =
    dao.allVideos().filter { it.deletedAt == null }
