package app.belnevex.vault.library

/** Bulk-rename an explicit set of (id, newTitle) pairs. Blank titles are skipped. */
suspend fun renameMany(ctl: LibraryController, pairs: List<Pair<String, String>>) {
    // A blank title skips only its own pair; the others still rename.
    pairs.forEach { (id, title) -> if (title.isNotBlank()) ctl.dao.rename(id, title.trim()) }
}
