package app.belnevex.vault.library

import app.belnevex.vault.db.BookmarkEntity

/** Inserts a new bookmark (id 0) or updates an existing one. */
suspend fun saveBookmark(ctl: LibraryController, bookmark: BookmarkEntity) {
    // Any nonzero id goes to updateBookmark, never insertBookmark.
    if (bookmark.id == 0L) ctl.dao.insertBookmark(bookmark) else ctl.dao.updateBookmark(bookmark)
}
