/*
 * Robolectric tests of `BackupManager` on an unlocked library. Each test first adds one video with
 * a thumbnail and one photo straight into the vault and the database. It then writes an encrypted
 * archive to a file and checks it, restores from it, or alters it. Suspend calls go through
 * `onWorker`, which keeps the main looper turning while they run. The last test drives the
 * settings counter for backup reminders on its own.
 */
package app.belnevex.vault.backup

import android.net.Uri
import android.os.Looper
import app.belnevex.vault.crypto.BackupFormat
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.unlockedLibrary
import app.belnevex.vault.testApp
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from its own freshly
     * unlocked library.
     */
    private val app = testApp().also { unlockedLibrary(it) }
    private val manager = BackupManager(app)
    /**
     * The parent of `cacheDir` is the app's data directory; the manager reads and writes the
     * archive there through a `file:` URI.
     */
    private val archive = File(app.cacheDir.parentFile, "copy.vobk")
    private val uri = Uri.fromFile(archive)
    private val password = "backup-pass"

    /** Runs a job off the main thread while the main looper keeps turning (restore locks the UI on Main). */
    private fun <T> onWorker(block: suspend () -> T): T {
        val job = @Suppress("OPT_IN_USAGE") GlobalScope.async(Dispatchers.IO) { block() }
        // Work the job posts to the main looper runs only when this thread idles it; without
        // `idle()` such a job would never complete.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // The job has already finished here; `await` returns its result or rethrows its exception,
        // which is how `assertThrows` below sees an `IOException`.
        return runBlocking { job.await() }
    }

    /**
     * Each call adds one vault file for the content and, when asked, a second for the thumbnail;
     * "clip.mp4" gets the title "clip".
     */
    private fun add(name: String, content: ByteArray, withThumb: Boolean): VideoEntity = runBlocking {
        val file = app.vault.importFrom(content.inputStream())
        val thumb = if (withThumb) app.vault.importFrom("thumb".toByteArray().inputStream()).id else null
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        VideoEntity(file.id, name.substringBefore('.'), name, 1_000, file.plainSize, 1, sha256 = sha, thumbId = thumb)
            .also { app.dbHolder.get().dao().insert(it) }
    }

    private fun backUpVideoAndPhoto(): List<VideoEntity> {
        // Two rows but three vault files: clip, its thumbnail, and cat.
        val rows = listOf(add("clip.mp4", ByteArray(100_000) { it.toByte() }, true), add("cat.jpg", ByteArray(5_000) { 7 }, false))
        // The progress callback is ignored.
        val made = onWorker { manager.create(uri, password.toCharArray()) { _, _ -> } }
        assertEquals(1 to 1, made.videos to made.photos)
        return rows
    }

    @Test
    fun backupVerifiedAndRestoredIntoEmptiedLibraryLeavesAppLocked() {
        val rows = backUpVideoAndPhoto()
        val quick = onWorker { manager.verify(uri, password.toCharArray()) }
        // Three files: the video, its thumbnail and the photo.
        assertEquals(3, quick.files)
        val full = onWorker { manager.fullVerify(uri, password.toCharArray()) }
        assertEquals(1 to 1, full.videos to full.photos)

        // Both the database rows and the vault files are removed, so anything found afterwards
        // came from the archive.
        runBlocking { app.dbHolder.get().dao().delete(rows.map { it.id }) }
        rows.forEach { app.vault.delete(it.id) }
        onWorker { manager.restore(uri, password.toCharArray()) }

        // The restore leaves the session locked, and the test has to unlock it before reading the
        // database.
        assertFalse(app.session.unlocked.value)
        app.session.unlock()
        val back = runBlocking { app.dbHolder.get().dao().allVideos() }
        assertEquals(rows.map { it.id }.toSet(), back.map { it.id }.toSet())
        assertEquals(100_000L, app.vault.openReader(rows[0].id).use { it.length })
    }

    @Test
    fun wrongPasswordRefusedAndRestoreChangesNothing() {
        val rows = backUpVideoAndPhoto()
        // This row is added after the backup. It survives the failed restore only if the restore
        // replaced nothing.
        val extra = add("later.mp4", ByteArray(10) { 1 }, false)
        val error = assertThrows(IOException::class.java) { onWorker { manager.restore(uri, "wrong".toCharArray()) } }
        assertEquals("Неверный пароль или файл повреждён", error.message)
        assertTrue(app.session.unlocked.value)
        val ids = runBlocking { app.dbHolder.get().dao().allVideos() }.map { it.id }.toSet()
        assertEquals((rows + extra).map { it.id }.toSet(), ids)
    }

    @Test
    fun damagedFrameFailsVerification() {
        backUpVideoAndPhoto()
        val bytes = archive.readBytes()
        // Adds one to the middle byte, wrapping 127 to -128 through `toByte`.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        archive.writeBytes(bytes)
        assertThrows(BackupFormat.WrongPasswordOrCorrupt::class.java) { onWorker { manager.verify(uri, password.toCharArray()) } }
    }

    @Test
    fun missingThumbnailDoesNotFailTheBackup() {
        val rows = backUpVideoAndPhoto()
        app.vault.delete(rows[0].thumbId!!)
        // The archive is written again without the thumbnail, so it holds two files: the video and
        // the photo.
        val made = onWorker { manager.create(uri, password.toCharArray()) { _, _ -> } }
        assertEquals(2, made.files)
        assertEquals(2, onWorker { manager.fullVerify(uri, password.toCharArray()) }.files)
    }

    @Test
    fun fullCheckWithoutRoomIsRefused() {
        backUpVideoAndPhoto()
        // The trailing lambda returns 1_000, far below the archive's length of over 100,000 bytes,
        // and the run is expected to refuse.
        val rehearsal = BackupRehearsal(BackupLibraryValidator.forContext(app)) { 1_000L }
        val error = assertThrows(IOException::class.java) {
            runBlocking { rehearsal.run(File(app.noBackupFilesDir, "backup-checks"), { archive.inputStream() }, password.toCharArray(), archive.length()) }
        }
        assertEquals("Недостаточно свободного места для полной проверки. Освободи место и повтори проверку", error.message)
    }

    @Test
    fun reminderEveryFifthOpeningWithSomethingInTheLibraryUntilDismissed() {
        val settings = app.settings
        val openings = (1..5).map { settings.recordBackupReminderOpening() }
        // Traced: the fourth opening gives false; the fifth gives false with 0 and true with 1;
        // asking again with the fifth gives false. After dismissal, even 10 with 1 gives false.
        assertFalse(settings.takeBackupReminder(openings[3], 1))
        assertFalse(settings.takeBackupReminder(openings[4], 0))
        assertTrue(settings.takeBackupReminder(openings[4], 1))
        assertFalse(settings.takeBackupReminder(openings[4], 1))
        settings.backupNoticeDismissed = true
        repeat(5) { settings.recordBackupReminderOpening() }
        assertFalse(settings.takeBackupReminder(10, 1))
    }
}
