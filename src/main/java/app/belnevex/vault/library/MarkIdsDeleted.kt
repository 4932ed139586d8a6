package app.belnevex.vault.library

/** Marks [ids] deleted at the current time, in chunks of 500. */
internal suspend fun markIdsDeleted(
  ids: Collection<String>,
  controller: LibraryController,
) {
  // One timestamp for every batch, so all ids share one deletion time.
  val now = System.currentTimeMillis()
  // 1,201 ids give batches of 500, 500 and 201; no ids means no calls.
  ids.chunked(500).forEach { batch ->
    controller.dao.setDeleted(batch, now)
  }
}
