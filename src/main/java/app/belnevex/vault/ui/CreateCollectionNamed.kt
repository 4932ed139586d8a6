/*
 * Creates a collection with the given title through the controller.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun createCollectionNamed(controller: LibraryController, title: String) {
    controller.createCollection(title)
}
