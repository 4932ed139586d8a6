package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.db.LibraryDao

/**
 * Returns collections in DAO order; no sorting is applied here.
 */
internal suspend fun loadCollections(dao: LibraryDao): List<CollectionEntity> =
    dao.allCollections()
