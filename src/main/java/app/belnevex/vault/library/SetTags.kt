/*
 * Replaces an entry's tags with the given names.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity

suspend fun setTags(ctl: LibraryController, id: String, tags: List<String>) {
    // Clearing runs before adding, so an empty list leaves the entry with no tags, and duplicate
    // names are passed on unchanged.
    ctl.dao.clearTags(id)
    ctl.dao.addTags(tags.map { TagEntity(id, it) })
}
