/*
 * Empties the collection with this id through the DAO, then deletes the collection itself.
 */
package app.belnevex.vault.library

internal suspend fun clearAndDeleteCollection(
  controller: LibraryController,
  id: Long,
) {
  controller.dao.clearCollection(id)
  controller.dao.deleteCollection(id)
}
