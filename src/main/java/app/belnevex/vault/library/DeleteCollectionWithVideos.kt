/*
 * Marks the collection's videos deleted with one shared timestamp, in 500-id batches, then deletes
 * the collection.
 */
package app.belnevex.vault.library

internal suspend fun LibraryController.trashCollectionWithVideos(id: Long) {
    val ids = dao.idsInCollection(id)
    val now = System.currentTimeMillis()
    ids.chunked(500).forEach { dao.setDeleted(it, now) }
    dao.clearCollection(id)
    dao.deleteCollection(id)
}
