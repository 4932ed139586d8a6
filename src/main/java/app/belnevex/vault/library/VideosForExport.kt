/*
 * Fetches stored videos for given ids on the IO dispatcher and narrows them to export candidates.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LibraryController.selectForExport(ids: Collection<String>): List<VideoEntity> =
    withContext(Dispatchers.IO) {
        // Load the distinct ids in chunks of 500.
        val found = ids.distinct().chunked(500).flatMap { dao.byIds(it) }
        // Receives the raw ids, duplicates included, plus app.vault's exists check as the filter.
        LibrarySelection.exportCandidates(ids, found, app.vault::exists)
    }
