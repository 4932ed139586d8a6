/*
 * Deletes the collection of a DeleteFolder dialog; any other Dlg fails the cast.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun deleteFolder(controller: LibraryController, dialog: Dlg) {
    controller.deleteCollection((dialog as Dlg.DeleteFolder).folder.id)
}
