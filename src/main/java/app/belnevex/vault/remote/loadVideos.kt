package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.VideoEntity

/**
 * Returns every video row from the DAO, unfiltered and unsorted.
 */
private suspend fun loadVideos(dao: LibraryDao): List<VideoEntity> =
    dao.allVideos()
