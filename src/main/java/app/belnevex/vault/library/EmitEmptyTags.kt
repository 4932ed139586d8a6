/*
 * Emits a single empty tag list to the collector; the error argument is never read.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity
import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitEmptyTags(
  collector: FlowCollector<List<TagEntity>>,
  error: Throwable,
) {
  collector.emit(emptyList<TagEntity>())
}
