/*
 * Deletes videos in 500-id batches: first the database rows in one transaction, then the vault
 * files and thumbnails.
 */
package app.belnevex.vault.library

import androidx.room.withTransaction

internal suspend fun LibraryController.purgeWithFiles(ids: Collection<String>) {
    ids.chunked(500).forEach { chunk ->
        val victims = dao.byIds(chunk)
        app.dbHolder.get().withTransaction { purgeChunk(chunk) }
        victims.forEach {
            app.vault.delete(it.id)
            it.thumbId?.let { app.vault.delete(it) }
        }
    }
}
