/*
 * Decrypts a list of vault videos one after another into new files inside a folder tree picked
 * through the Storage Access Framework. For each video it derives a safe file name and a MIME
 * type, creates the document, and copies decrypted bytes in 256 KiB chunks. If a copy fails, the
 * partly written file is deleted. Errors for one video are collected and the loop moves on, while
 * cancellation stops the whole run. A background hold is taken first and released in the finally
 * block however the loop ends.
 */
package app.belnevex.vault.library

import android.net.Uri
import android.provider.DocumentsContract
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.db.VideoEntity
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Decrypts vault videos into a user-chosen SAF folder, one at a time. */
class ExportManager(private val app: App) {

    /**
     * The done count covers only files fully written, and each failed entry reads "title:
     * message".
     */
    data class Result(val done: Int, val failed: List<String>)

    suspend fun export(
        tree: Uri,
        videos: List<VideoEntity>,
        onProgress: (index: Int, total: Int, name: String) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        /**
         * Paired with releaseBackground in the finally block, so the hold is dropped even on
         * failure or cancellation.
         */
        app.session.retainBackground()
        try {
            val resolver = app.contentResolver
            val treeDoc = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)
            )
            var done = 0
            val failed = mutableListOf<String>()

            videos.forEachIndexed { index, video ->
                currentCoroutineContext().ensureActive()
                onProgress(index, videos.size, video.title)
                try {
                    // "clip.MOV" gives "mov", and a name without a dot falls back to "mp4"; an
                    // extension outside 2..5 characters, such as "x", also becomes "mp4".
                    val ext = video.originalName.substringAfterLast('.', "mp4").lowercase()
                        .takeIf { it.length in 2..5 } ?: "mp4"
                    var name = video.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().take(100)
                        .ifBlank { "video" }
                    // "Trip" becomes "Trip.mov", while "Trip.MOV" is left as it is.
                    if (!name.lowercase().endsWith(".$ext")) name = "$name.$ext"

                    // The result of MediaFiles.photoMime is used when it is not null; otherwise
                    // the video table below decides.
                    val mime = MediaFiles.photoMime(ext) ?: mimeFor(ext)
                    val doc = DocumentsContract.createDocument(resolver, treeDoc, mime, name)
                        ?: throw IOException("Не удалось создать файл")
                    try {
                        resolver.openOutputStream(doc, "w")!!.use { out ->
                            EncryptedInputStream(app.vault.openReader(video.id)).use { input ->
                                val buf = ByteArray(256 * 1024)
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Deletion errors are swallowed so that the original throwable is the one
                        // rethrown.
                        runCatching { DocumentsContract.deleteDocument(resolver, doc) }
                        throw t
                    }
                    done++
                } catch (e: CancellationException) {
                    // Rethrown before the generic catch so that cancellation ends the export
                    // instead of being counted as a failed video.
                    throw e
                } catch (e: Exception) {
                    failed.add("${video.title}: ${e.message ?: e.javaClass.simpleName}")
                }
            }
            // A final callback with index equal to total and an empty name marks the end of the
            // run.
            onProgress(videos.size, videos.size, "")
            Result(done, failed)
        } finally {
            app.session.releaseBackground()
            app.dbHolder.closeIfLocked()
        }
    }

    private fun mimeFor(ext: String) = when (ext) {
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        "webm" -> "video/webm"
        "3gp" -> "video/3gpp"
        else -> "video/mp4"
    }
}
