package app.belnevex.vault.library

private suspend fun LibraryController.purgeChunk(chunk: List<String>) {
    dao.deleteMomentsFor(chunk)
    dao.deleteHeatFor(chunk)
    dao.deleteWatchFor(chunk)
    // Moment, heat and watch rows for the chunk are deleted before its video rows.
    dao.delete(chunk)
}
