/*
 * Emits a single empty bookmark list to the collector; the error argument is never read.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.BookmarkEntity
import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitEmptyBookmarks(
  collector: FlowCollector<List<BookmarkEntity>>,
  error: Throwable,
) {
  collector.emit(emptyList<BookmarkEntity>())
}
