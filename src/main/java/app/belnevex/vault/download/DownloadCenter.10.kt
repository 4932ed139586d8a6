package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.library.ImportManager
import app.belnevex.vault.web.UrlRules
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class DownloadCenter(private val app: App, private val importer: ImportManager) {

    /** An attempt that failed but may be resumed. */
    private class ResumableException(
        msg: String,
        val countsAsFail: Boolean = true,
        val reason: DownloadReason = DownloadReason.NONE,
    ) : IOException(msg)

    /** A finished file: check it and add it to the library. */
    private suspend fun complete(id: Long, name: String, s: Sink, kind: UrlRules.FileKind) {
        note(id, "Проверяю и добавляю в библиотеку", DownloadReason.PROCESSING)
        when (kind) {
            UrlRules.FileKind.VIDEO -> {
                // A torn/wrong file must never land in the library.
                try {
                    importer.register(s.id, name, s.size, s.sha(), folderId = downloadsFolder())
                    // This is reached only after register succeeded.
                    s.registered()
                } catch (e: Throwable) {
                    app.vault.delete(s.id)
                    throw FatalDownloadException("Файл не прошёл проверку: ${e.message}")
                }
                finish(id, DownState.DONE, "Добавлено в папку «Загрузки»")
            }
            UrlRules.FileKind.ZIP -> extractZip(id, s)

            UrlRules.FileKind.UNKNOWN ->
                throw FatalDownloadException("Неизвестный тип файла")
        }
    }

    /** Imports every video from an archive; other files in it are counted as skipped. */
    private suspend fun extractZip(id: Long, archive: Sink) {
        val target = downloadsFolder()
        var added = 0
        var skipped = 0
        try {
            ZipInputStream(EncryptedInputStream(app.vault.openReader(archive.id))).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Cancellation is checked between entries, and the finally block still deletes
                    // the archive.
                    coroutineContext.ensureActive()
                    // A name without a dot gives an empty extension, and the match ignores case.
                    val ext = entry.name.substringAfterLast('.', "").lowercase()
                    if (!entry.isDirectory && ext in ImportManager.ALLOWED) {
                        // The hash covers the plain bytes as they are read from the entry, so it
                        // must be read only after importFrom has drained the stream.
                        val digest = MessageDigest.getInstance("SHA-256")
                        // NonClosing: closing the entry stream must not close the zip.
                        val got = app.vault.importFrom(
                            DigestInputStream(NonClosing(zip), digest)
                        )
                        val name = UrlRules.fileName(null, entry.name)
                        try {
                            importer.register(
                                got.id, name, got.plainSize,
                                digest.digest().joinToString("") { "%02x".format(it) },
                                folderId = target,
                            )
                            added++
                        } catch (_: Throwable) {
                            app.vault.delete(got.id)
                            skipped++
                        }
                    } else if (!entry.isDirectory) {
                        skipped++
                    }
                    entry = zip.nextEntry
                }
            }
        } finally {
            // The archive is removed whether or not unpacking succeeded.
            app.vault.delete(archive.id)
        }
        // This runs after the archive is already deleted, so an archive of only directories or
        // failed videos leaves nothing behind.
        if (added == 0) throw FatalDownloadException("В архиве нет подходящих видео")
        finish(
            id, DownState.DONE,
            "Из архива добавлено в папку «Загрузки»: $added" +
                if (skipped > 0) ", пропущено: $skipped" else "",
        )
    }

    /** Leaves the wrapped stream open when closed. */
    private class NonClosing(input: InputStream) : FilterInputStream(input) {
        override fun close() {}
    }

    class MediaCtx(val userAgent: String?, val referer: String?, val cookies: String?)

    /** Probe result for a media candidate. */
    class Probe(val seconds: Double?, val bytes: Long?, val height: Int,
        val notVideo: Boolean = false, val error: String? = null) {
        /**
         * Uses the duration when known, otherwise estimates seconds from size at 400,000 bytes per
         * second. For example, 36,000,000 bytes gives 90.0. Unknown duration and size give 0.0,
         * which is not treated as an ad.
         */
        val score: Double get() = seconds ?: ((bytes ?: 0L) / 400_000.0)
        /**
         * The range is inclusive, so a 90.0 score counts as an ad, but zero does not.
         */
        val looksLikeAd: Boolean get() = score in 0.001..90.0
    }

    companion object

}
