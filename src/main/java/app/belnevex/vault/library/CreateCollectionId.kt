/*
 * Inserts a collection named with the given text and writes the DAO's returned id into the
 * caller's reference holder.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.CollectionEntity
import kotlin.jvm.internal.Ref

private suspend fun createCollectionId(
  resultHolder: Ref.ObjectRef<Long>,
  controller: LibraryController,
  clean: String,
) {
  resultHolder.element = controller.dao.insertCollection(
    CollectionEntity(name = clean),
  )
}
