package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.VideoEntity

/**
 * Same query as loadVideos, returning every video row unchanged.
 */
private suspend fun loadAllVideos(dao: LibraryDao): List<VideoEntity> =
    dao.allVideos()
