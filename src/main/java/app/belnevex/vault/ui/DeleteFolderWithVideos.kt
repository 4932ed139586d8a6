/*
 * Calls deleteCollectionWithVideos for a DeleteFolder dialog's folder; other Dlg types fail the
 * cast.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.library.LibraryController

internal suspend fun deleteFolderWithVideos(controller: LibraryController, dialog: Dlg) {
    controller.deleteCollectionWithVideos((dialog as Dlg.DeleteFolder).folder.id)
}
