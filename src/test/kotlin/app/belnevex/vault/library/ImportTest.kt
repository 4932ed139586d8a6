/*
 * Feeds files to app.importer as file URIs under filesDir/picked and checks the summaries, library
 * rows and vault contents. The tests cover type detection (an AVI head, a PNG, text and unreadable
 * bytes), a queue left in SharedPreferences and resumed by a restarted app, cancel after pause,
 * and the duplicate prompt whose answer decides between skipping and keeping the new copy.
 * import() sets result to null first so the wait only sees the new summary.
 */
package app.belnevex.vault.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = testApp()
    private val ctl = unlockedLibrary(app)

    private fun picked(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.filesDir, "picked").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) })

    /** An AVI head as a camera writes it: 300 frames at 30 fps (10 s), 640×480. */
    private fun avi(): ByteArray {
        // A RIFF chunk: four-letter tag, 32-bit little-endian body length, then the body;
        // chunk("strh", 56 bytes) is 64 bytes long.
        fun chunk(tag: String, body: ByteArray) = tag.toByteArray() +
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size).array() + body
        // A zero-filled little-endian buffer of size bytes with each pair's int written at its
        // offset.
        fun ints(size: Int, vararg at: Pair<Int, Int>) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .apply { at.forEach { (off, v) -> putInt(off, v) } }.array()
        // Per the AVI main header layout: 33,333 µs per frame at offset 0, 300 total frames at 16,
        // width 640 at 32 and height 480 at 36.
        val avih = ints(56, 0 to 33333, 16 to 300, 32 to 640, 36 to 480)
        // Stream header of type "vids": scale 1 at 20, rate 30 at 24 and length 300 at 32, so 300
        // / 30 = 10 s.
        val strh = ints(56, 20 to 1, 24 to 30, 32 to 300).also { "vids".toByteArray().copyInto(it) }
        // Bitmap header: its own size 40, then width 640 and height 480.
        val strf = ints(40, 0 to 40, 4 to 640, 8 to 480)
        val strl = chunk("LIST", "strl".toByteArray() + chunk("strh", strh) + chunk("strf", strf))
        val hdrl = chunk("LIST", "hdrl".toByteArray() + chunk("avih", avih) + strl)
        // The movi list holds only 64 zero bytes, no real frames.
        return chunk("RIFF", "AVI ".toByteArray() + hdrl + chunk("LIST", "movi".toByteArray() + ByteArray(64)))
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun import(vararg uris: Uri): ImportCenter.Summary {
        app.importer.result.value = null
        app.importer.enqueue(uris.toList())
        // Blocks for up to 10 s until a summary appears.
        return app.importer.result.await { it != null }!!
    }

    @Test
    fun importOfAVideoAndAPhotoRefusesOtherFiles() {
        val summary = import(picked("clip.avi", avi()), picked("pic.png", png()),
            picked("notes.txt", "x".toByteArray()), picked("torn.mp4", ByteArray(4096) { it.toByte() }))
        // One "name: reason" text per refused file, in the order they were enqueued.
        assertEquals(listOf("notes.txt: формат не поддерживается", "torn.mp4: файл не читается как видео"), summary.failed)
        assertEquals(2, summary.imported.size)

        val byName = ctl.items.await { it.size == 2 }.associate { it.video.originalName to it.video }
        val clip = byName.getValue("clip.avi")
        assertEquals("clip", clip.title)
        // 300 frames at 30 fps give 10,000 ms, with the 640×480 size from the headers.
        assertEquals(listOf(10_000L, 640L, 480L), listOf(clip.durationMs, clip.width.toLong(), clip.height.toLong()))
        val pic = byName.getValue("pic.png")
        assertTrue(pic.isPhoto)
        assertEquals(40 to 30, pic.width to pic.height)
        // The photo's thumbnail is its own vault file; decrypted and decoded, it keeps the
        // 40-pixel width.
        val thumb = EncryptedInputStream(app.vault.openReader(pic.thumbId!!)).use { BitmapFactory.decodeStream(it) }
        assertEquals(40, thumb.width)
        // The refused file left nothing behind in the vault: the two entries and the photo's thumbnail.
        assertEquals(setOf(clip.id, pic.id, pic.thumbId), app.vault.list().toSet())
    }

    @Test
    fun importLeftPendingGoesOnAfterTheNextUnlock() {
        app.session.lock()
        // Waits until the library controller is gone after the lock.
        app.library.await { it == null }
        // The process died with one file queued.
        app.getSharedPreferences("import_queue", Context.MODE_PRIVATE).edit()
            .putString("pending", picked("clip.avi", avi()).toString()).putInt("total", 1).commit()
        // The restarted app reads the queue left in preferences; the import then runs once this
        // unlock happens.
        val restarted = newApp(app)
        restarted.session.unlock()
        assertEquals(1, restarted.importer.result.await { it != null }!!.imported.size)
    }

    @Test
    fun cancelOfAPausedImportDropsItsQueue() {
        import(picked("clip.avi", avi()))
        // The same bytes again stop at the duplicate prompt; the import is paused while the prompt
        // waits, then cancelled.
        app.importer.enqueue(listOf(picked("copy.avi", avi())))
        app.importer.dupPrompt.await { it != null }
        app.importer.pause()
        app.importer.running.await { !it }
        app.importer.cancel()
        assertFalse(app.importer.hasPending())
        // requested is 1, so the cancelled copy.avi was not carried into the next batch.
        assertEquals(1, import(picked("pic.png", png())).requested)
    }

    @Test
    fun sameBytesAgainAskAndTheAnswerIsWhatHappens() {
        // Each imported pair's second value is the new entry's id.
        val first = import(picked("clip.avi", avi())).imported.single().second
        kotlinx.coroutines.runBlocking {
            ctl.setFavorite(listOf(first), true)
            ctl.addTags(listOf(first), listOf("trip"))
        }

        app.importer.result.value = null
        app.importer.enqueue(listOf(picked("copy.avi", avi())))
        val prompt = app.importer.dupPrompt.await { it != null }!!
        assertEquals("clip" to "copy.avi", prompt.existingTitle to prompt.name)
        prompt.answer.complete(true to false) // skip
        val skipped = app.importer.result.await { it != null }!!
        assertEquals(listOf("copy.avi"), skipped.skipped)
        assertTrue(skipped.imported.isEmpty())
        // The vault still holds only the first file.
        assertEquals(listOf(first), app.vault.list())

        app.importer.result.value = null
        app.importer.enqueue(listOf(picked("again.avi", avi())))
        app.importer.dupPrompt.await { it != null }!!.answer.complete(false to false) // keep the new copy
        val second = app.importer.result.await { it != null }!!.imported.single().second
        assertNotEquals(first, second)
        val item = ctl.items.await { it.singleOrNull()?.video?.id == second }.single()
        // The kept copy has a new id but takes over the old title, favorite flag and tag, and the
        // old file is gone from the vault.
        assertEquals(listOf("clip", "true", "[trip]"), listOf(item.video.title, "${item.video.favorite}", "${item.tags}"))
        assertFalse(app.vault.exists(first))
    }
}
