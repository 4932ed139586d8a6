/*
 * Passes each incoming video list through LibraryLogic.continueList and emits the result
 * downstream, so one upstream list gives exactly one downstream emission.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingCollector(private val downstream: FlowCollector<List<VideoEntity>>) : FlowCollector<List<VideoEntity>> {
    override suspend fun emit(value: List<VideoEntity>) {
        downstream.emit(LibraryLogic.continueList(value))
    }
}
