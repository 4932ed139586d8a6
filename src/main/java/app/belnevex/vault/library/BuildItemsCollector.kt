/*
 * Turns each upstream pair of video and tag lists into a VideoItem list and forwards it to the
 * wrapped downstream collector, once per upstream emission.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity
import kotlinx.coroutines.flow.FlowCollector

internal class BuildItemsCollector(private val downstream: FlowCollector<List<VideoItem>>) : FlowCollector<Pair<List<VideoEntity>, List<TagEntity>>> {
    override suspend fun emit(value: Pair<List<VideoEntity>, List<TagEntity>>) {
        val (videos, tags) = value
        // The arguments are fixed: an empty query string, SortKey.ADDED, false and a default
        // Filter, so this path never takes user sort or filter choices.
        downstream.emit(LibraryLogic.videoItems(videos, tags, "", SortKey.ADDED, false, Filter()))
    }
}
