package app.belnevex.vault.library

/** Rename an entry's display title. Blank titles are ignored. */
suspend fun renameEntry(ctl: LibraryController, id: String, newTitle: String) {
    // The title is trimmed before the blank check and stored trimmed.
    val title = newTitle.trim()
    if (title.isBlank()) return
    ctl.dao.rename(id, title)
}
