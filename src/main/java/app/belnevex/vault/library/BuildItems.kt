package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity

/**
 * Passes videos (first) and tags (second) to LibraryLogic.videoItems.
 */
private fun buildItems(
    pair: Pair<List<VideoEntity>, List<TagEntity>>,
    query: String,
    key: SortKey,
    ascending: Boolean,
    filter: Filter
) = LibraryLogic.videoItems(pair.first, pair.second, query, key, ascending, filter)
