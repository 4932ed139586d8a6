/*
 * Moves the given ids via controller.moveTo with a null destination.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun moveToRoot(controller: LibraryController, ids: Set<String>) {
    controller.moveTo(ids, null)
}
