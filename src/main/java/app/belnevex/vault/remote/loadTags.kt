package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.TagEntity
import kotlinx.coroutines.flow.first

/**
 * Takes only the first emitted list; later tag updates are not seen.
 */
internal suspend fun loadTags(dao: LibraryDao): List<TagEntity> =
    dao.tags().first()
