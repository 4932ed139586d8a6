/*
 * Copies each picked video into the vault while hashing it with SHA-256, then records it in the
 * library unless the user declines a same-content duplicate. One byte counter shared across the
 * whole batch drives a whole-percent progress fraction. The same progress callback polls for
 * cancellation, which surfaces as an IOException with a marker message. Per-file failures are
 * collected as messages instead of stopping the batch, while coroutine cancellation is rethrown
 * after cleanup.
 */
package app.belnevex.vault.library

import android.net.Uri
import app.belnevex.vault.db.VideoEntity
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

/** Imports the given videos into the vault and the library; returns the imported, failed and duplicate entries. */
internal suspend fun importUris(
    uris: List<Uri>,
    onProgress: (done: Int, total: Int, name: String) -> Unit,
    manager: ImportManager,
    onDuplicate: (suspend (existing: VideoEntity, importedName: String) -> Boolean)?,
    isCancelled: () -> Boolean,
    onFraction: (Float) -> Unit,
): ImportResult {
    val app = manager.app
    // Sizes are read up front so totalBytes covers the whole batch; negative (unknown) sizes count
    // as 0 and add nothing to progress.
    val sizes = uris.map { manager.nameAndSize(it).second.coerceAtLeast(0) }
    val totalBytes = sizes.sum()
    var importedSoFar = 0L
    var lastPct = -1
    fun publish(copied: Long, checkCancel: Boolean = true) {
        // The marker message lets the catch block tell a user cancel apart from a real error and
        // leave it out of failed.
        if (checkCancel && isCancelled()) throw IOException("__cancelled__")
        val frac = if (totalBytes > 0) {
            (importedSoFar + copied).toFloat() / totalBytes
        } else 0f
        // Capped at 99 so the bar never reads complete before the loop ends; e.g. 3 of 4 MB copied
        // gives 75, and onFraction fires only when this whole percent changes.
        val pct = (frac * 100).toInt().coerceIn(0, 99)
        if (pct != lastPct) {
            lastPct = pct
            onFraction(pct / 100f)
        }
    }

    val ok = mutableListOf<Pair<Uri, String>>()
    val failed = mutableListOf<String>()
    val duplicates = mutableListOf<String>()
    for ((i, uri) in uris.withIndex()) {
        val (name, size) = manager.nameAndSize(uri)
        onProgress(i, uris.size, name)

        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext !in ImportManager.ALLOWED) {
            failed += "$name: формат не поддерживается"
            continue
        }
        // Keep 100 MB of free space in reserve.
        if (size > 0 && size > app.filesDir.usableSpace - 104_857_600L) {
            failed += "$name: не хватает места на телефоне"
            continue
        }

        // Holds the vault entry only while it is not yet registered, so the catch block can delete
        // an orphaned copy; it is cleared after registration or after a declined duplicate.
        var id: String? = null
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val stored = app.contentResolver.openInputStream(uri)?.use { raw ->
                val counting = CountingInput(raw) { n -> publish(n) }
                app.vault.importFrom(DigestInputStream(counting, md))
            } ?: throw IOException("не удалось открыть файл")
            id = stored.id
            // The digest is read only after importFrom has consumed the whole stream, giving
            // lowercase hex.
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            val dao = app.dbHolder.get().dao()
            // A duplicate: a video with the same content is already in the library.
            // Ask the user, then either register this copy as a new entry or drop it.
            var duplicateOf: VideoEntity? = null
            if (onDuplicate != null) {
                val existing = dao.bySha(sha)
                if (existing != null) {
                    if (!onDuplicate(existing, name)) {
                        runCatching { app.vault.delete(stored.id) }
                        id = null
                        duplicates += name
                        // A skipped duplicate still advances importedSoFar by its size so later
                        // fractions stay on scale.
                        importedSoFar += sizes[i]
                        publish(0)
                        continue
                    }
                    duplicateOf = existing
                }
            }
            if (isCancelled()) throw IOException("__cancelled__")
            manager.register(stored.id, name, stored.plainSize, sha, System.currentTimeMillis() + i,
                duplicateOf = duplicateOf, cancelCheck = isCancelled)
            ok += uri to stored.id
            id = null
            importedSoFar += sizes[i]
            // Published without a cancel check, since this file is already registered and must
            // stay in ok.
            runCatching { publish(0, checkCancel = false) }
        } catch (e: Throwable) {
            importedSoFar += sizes[i]
            if (id != null) runCatching { app.vault.delete(id) }
            // Coroutine cancellation is rethrown, but only after the partial copy is deleted.
            if (e is CancellationException) throw e
            if (e.message != "__cancelled__") {
                failed += "$name: ${e.message ?: "ошибка импорта"}"
            }
        }
    }
    // A final call with done equal to total and an empty name marks the batch as finished.
    onProgress(uris.size, uris.size, "")
    return ImportResult(ok, failed, duplicates)
}
