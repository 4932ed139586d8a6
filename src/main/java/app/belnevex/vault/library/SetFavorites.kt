/*
 * Sets the favorite flag to fav on every given id, batching the ids.
 */
package app.belnevex.vault.library

/**
 * Each DAO call gets at most 500 ids, and an empty collection issues no call.
 */
suspend fun setFavorites(ctl: LibraryController, ids: Collection<String>, fav: Boolean) = ids.chunked(500).forEach { ctl.dao.setFavorite(it, fav) }
