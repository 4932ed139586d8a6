package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.VideoEntity

/**
 * Null means no stored video matched the given sha.
 */
internal suspend fun findDuplicate(dao: LibraryDao, sha: String): VideoEntity? =
    dao.bySha(sha)
