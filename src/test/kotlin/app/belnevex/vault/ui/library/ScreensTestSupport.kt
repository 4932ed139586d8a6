package app.belnevex.vault.ui.library

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import app.belnevex.vault.StartTestSupport
import app.belnevex.vault.db.VideoEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The app from its start with a real library, and the steps the library's screens need beyond typing and tapping. */
abstract class ScreensTestSupport : StartTestSupport() {

    /** A playable, seekable AVI: [frames] 4-byte key frames at 10 fps, so each length gives other bytes. */
    fun avi(frames: Int = 100): ByteArray {
        fun le(size: Int, f: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(f).array()
        fun chunk(tag: String, body: ByteArray) = tag.toByteArray() + le(4) { putInt(body.size) } + body
        fun list(type: String, vararg parts: ByteArray) = chunk("LIST", parts.fold(type.toByteArray()) { a, p -> a + p })
        // The main header says an index follows the frames.
        val avih = le(56) { putInt(100_000); position(12); putInt(0x10); putInt(frames); position(24); putInt(1); position(32); putInt(320); putInt(240) }
        val strh = le(56) { put("vidsMJPG".toByteArray()); position(20); putInt(1); putInt(10); position(32); putInt(frames) }
        val strf = le(40) { putInt(40); putInt(320); putInt(240); putShort(1); putShort(24); put("MJPG".toByteArray()) }
        // Each index entry: the frame's tag, key frame, its offset from "movi", its size.
        val idx1 = le(16 * frames) { repeat(frames) { put("00dc".toByteArray()); putInt(0x10); putInt(4 + 12 * it); putInt(4) } }
        return chunk("RIFF", "AVI ".toByteArray() + list("hdrl", chunk("avih", avih), list("strl", chunk("strh", strh), chunk("strf", strf))) +
            list("movi", *Array(frames) { chunk("00dc", ByteArray(4)) }) + chunk("idx1", idx1))
    }

    fun png(w: Int = 40, h: Int = 30): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private val phone by lazy { Files.createTempDirectory("phone").toFile() }

    /** A file on the phone, as the document picker hands it over. */
    fun picked(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(phone, name).apply { writeBytes(bytes) })

    /** The library entries as the app registered them, by title. */
    fun entries(): Map<String, VideoEntity> =
        kotlinx.coroutines.runBlocking { app.dbHolder.get().dao().allVideos() }.associateBy { it.title }

    /** Imports through the library's add button and closes the summary. */
    fun add(vararg files: Pair<String, ByteArray>) {
        tap("＋ Добавить")
        pick(*files.map { (name, bytes) -> picked(name, bytes) }.toTypedArray())
        waitFor("Добавлено: ")
        tap("OK")
    }

    fun tapIcon(label: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(label)[0].performClick()
        rule.waitForIdle()
    }

    /** Taps the last node showing [text]: the one in the topmost window, such as a dialog's button. */
    fun tapLast(text: String) {
        waitFor(text)
        rule.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForIdle()
    }

    fun menu(item: String) { tap("⋮"); tap(item) }

    /**
     * Lets [ms] of playing pass for the player: the device clock, the main thread and Compose's frame clock. The
     * player prepares and buffers on its own thread in real time, so each step first waits until it plays.
     */
    fun play(ms: Long) {
        repeat((ms / 100).toInt()) {
            rule.waitUntil(10_000) { app.session.keepUnlocked }
            idleMainLooper(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }
}
