/*
 * Deletes one saved moment by passing its id to the library controller's deleteMoment.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.db.MomentEntity
import app.belnevex.vault.library.LibraryController

internal suspend fun deleteMomentAction(controller: LibraryController, moment: MomentEntity) =
    controller.deleteMoment(moment.id)
