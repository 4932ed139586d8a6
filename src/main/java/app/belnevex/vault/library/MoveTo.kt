/*
 * Sets the collection of the given ids, possibly to null, in 500-id batches.
 */
package app.belnevex.vault.library

internal suspend fun LibraryController.moveInChunks(ids: Collection<String>, collectionId: Long?) {
    ids.chunked(500).forEach { dao.setCollection(it, collectionId) }
}
