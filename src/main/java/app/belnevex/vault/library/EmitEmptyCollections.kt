/*
 * Emits a single empty collection list to the collector; the error argument is never read.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.CollectionEntity
import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitEmptyCollections(
  collector: FlowCollector<List<CollectionEntity>>,
  error: Throwable,
) {
  collector.emit(emptyList<CollectionEntity>())
}
