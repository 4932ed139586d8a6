/*
 * Exports a chosen set of library entries into a document tree served by the test FolderProvider
 * and checks the written file names, contents and MIME types. videosForExport first narrows the
 * requested ids, then ExportManager writes each remaining entry through the provider, which
 * records files under its dir and the MIME type of each.
 */
package app.belnevex.vault.library

import android.provider.DocumentsContract
import app.belnevex.vault.FolderProvider
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.testApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app = testApp()
    private val ctl = unlockedLibrary(app)

    @Test
    fun exportOfASelectionWritesEachFileUnderASafeName() = runBlocking<Unit> {
        val dao = app.dbHolder.get().dao()
        // Imports the content into the vault and inserts a row pointing at it; sha256 is just the
        // title.
        fun stored(title: String, name: String, content: String, deletedAt: Long? = null) = runBlocking {
            val f = app.vault.importFrom(content.toByteArray().inputStream())
            VideoEntity(f.id, title, name, 1000, f.plainSize, 1, sha256 = title, deletedAt = deletedAt)
                .also { dao.insert(it) }
        }
        val odd = stored("a/b:c", "x.MKV", "odd")
        val trip = stored("Trip.MP4", "trip.mp4", "trip")
        val photo = stored("Sea", "sea.png", "sea")
        val trashed = stored("Old", "old.mp4", "old", deletedAt = 5)
        // This row stays, but its vault file is deleted.
        val lost = stored("Lost", "lost.mp4", "lost").also { app.vault.delete(it.id) }

        val provider = Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        provider.dir = File(app.cacheDir, "picked").apply { mkdirs() }
        // A tree URI with document id "root" under FolderProvider's authority; the files land in
        // provider.dir.
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root")

        val chosen = ctl.videosForExport(listOf(odd.id, trip.id, photo.id, odd.id, trashed.id, lost.id))
        // The request holds odd.id twice, a trashed entry and one whose file is gone; the result
        // keeps first-seen order and drops the repeat, the trashed entry and the lost one.
        assertEquals(listOf(odd.id, trip.id, photo.id), chosen.map { it.id })
        // The progress callback is ignored; result.failed serves as the message if done is not 3.
        val result = ExportManager(app).export(tree, chosen) { _, _, _ -> }
        assertEquals(result.failed.toString(), 3, result.done)
        assertTrue(result.failed.isEmpty())
        // Title "a/b:c" becomes "a_b_c", with the extension taken from "x.MKV" in lower case;
        // "Trip.MP4" already ends in an extension and stays as is, and "Sea" gets ".png".
        assertEquals("odd", File(provider.dir, "a_b_c.mkv").readText())
        assertEquals("trip", File(provider.dir, "Trip.MP4").readText())
        assertEquals("sea", File(provider.dir, "Sea.png").readText())
        assertEquals(mapOf("a_b_c.mkv" to "video/x-matroska", "Trip.MP4" to "video/mp4", "Sea.png" to "image/png"),
            provider.mimes)
    }
}
