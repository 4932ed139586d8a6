package app.belnevex.vault.library

import androidx.room.withTransaction
import app.belnevex.vault.db.VideoEntity

/**
 * Registers an encrypted video in a single transaction. The vault files of the entry it replaces
 * are removed only once the transaction has committed; a failed removal does not fail the import,
 * the old file just stays behind.
 *
 * @return the result of deleting the replaced entry's thumbnail, or null if there was none
 */
internal suspend fun ImportManager.registerTransaction(
    collectionId: Long?,
    name: String,
    meta: ImportManager.Meta,
    id: String,
    size: Long,
    addedAt: Long,
    sha: String,
    thumbId: String?,
    replace: VideoEntity?,
): Result<Boolean>? {
    val db = app.dbHolder.get()
    var replaced: VideoEntity? = null
    db.withTransaction {
        // The target collection may have been deleted meanwhile; the video then lands outside
        // any collection instead of being discarded.
        val landing = collectionId?.takeIf { db.dao().collectionExists(it) }
        db.dao().insert(
            VideoEntity(
                id = id, title = name.substringBeforeLast('.'), originalName = name,
                durationMs = meta.durationMs, sizeBytes = size, addedAt = addedAt,
                collectionId = landing, sha256 = sha, thumbId = thumbId,
                width = meta.width, height = meta.height,
            )
        )
        // This is re-read inside the transaction, so an entry that is already gone yields null and
        // no files are deleted afterwards.
        replaced = replace?.let { r -> db.dao().byIds(listOf(r.id)).firstOrNull() }
        replaced?.let { old -> replaceOld(old, id) }
    }
    val old = replaced ?: return null
    // This runs only after commit, so a rolled-back import never loses the old entry's files. Its
    // result is discarded.
    runCatching { app.vault.delete(old.id) }
    return old.thumbId?.let { thumb -> runCatching { app.vault.delete(thumb) } }
}
