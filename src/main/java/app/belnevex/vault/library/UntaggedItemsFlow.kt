/*
 * Wraps an entity list stream so each emission is mapped to VideoItem lists through toItem.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UntaggedItemsFlow(private val upstream: Flow<List<VideoEntity>>) : Flow<List<VideoItem>> {

    override suspend fun collect(collector: FlowCollector<List<VideoItem>>) {
        // Each upstream list yields one downstream list of the same size and order.
        upstream.collect { entities -> collector.emit(entities.map(VideoEntity::toItem)) }
    }
}
