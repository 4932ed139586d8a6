/*
 * Suspending wrapper passing ids and tags straight to controller.addTags.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun addTagsTo(controller: LibraryController, ids: Set<String>, tags: List<String>) {
    controller.addTags(ids, tags)
}
