/*
 * Clears the deleted marker by setting it to null on the given entries, batching the ids.
 */
package app.belnevex.vault.library

/**
 * For example, 1,200 ids make three DAO calls of 500, 500 and 200 ids, and an empty collection
 * makes none.
 */
suspend fun restoreEntries(ctl: LibraryController, ids: Collection<String>) = ids.chunked(500).forEach { ctl.dao.setDeleted(it, null) }
