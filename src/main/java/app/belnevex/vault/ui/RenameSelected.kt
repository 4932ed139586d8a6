/*
 * Passes the list of string pairs to controller.renameMany in one call.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun renameSelected(controller: LibraryController, items: List<Pair<String, String>>) {
    controller.renameMany(items)
}
