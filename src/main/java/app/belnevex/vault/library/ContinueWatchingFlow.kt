package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream video list to its continue-watching selection. */
class ContinueWatchingFlow(private val upstream: Flow<List<VideoEntity>>) : Flow<List<VideoEntity>> {
    override suspend fun collect(collector: FlowCollector<List<VideoEntity>>) {
        // Each collect starts its own upstream collection; nothing is shared between collectors.
        upstream.collect(ContinueWatchingCollector(collector))
    }
}
