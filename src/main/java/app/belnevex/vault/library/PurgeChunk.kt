package app.belnevex.vault.library

internal suspend fun LibraryController.purgeChunk(chunk: List<String>) {
    dao.deleteMomentsFor(chunk)
    dao.deleteHeatFor(chunk)
    dao.deleteWatchFor(chunk)
    chunk.forEach { dao.clearTags(it) }
    // Moment, heat, watch and tag rows for the chunk are deleted before its video rows.
    dao.delete(chunk)
}
