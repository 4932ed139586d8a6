/*
 * Drives app.downloads against a local HTTPS MockWebServer and checks what lands in the vault: a
 * large file fetched partly in ranges, an HLS playlist joined into one file, pause and resume from
 * the sealed part, a download kept through a lock and resumed by a new app, cancel, refusal of
 * plain HTTP and of an HTML page, and a blob URL read through a page's scripts. Jobs report
 * progress through the jobs StateFlow; awaitJob polls it and idles Robolectric's main looper
 * between polls so work posted there can run. Every success is checked by decrypting the single
 * library row and comparing bytes.
 */
package app.belnevex.vault.download

import android.app.Activity
import android.os.Looper
import android.webkit.ValueCallback
import app.belnevex.vault.App
import app.belnevex.vault.LocalHttps
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads from a local HTTPS server; the JVM trusts its authority through its trust store setting. */
@RunWith(RobolectricTestRunner::class)
class DownloadCenterTest {
    /**
     * Unlocking when the field is set gives each test an open library before its body runs.
     */
    private val app = testApp().also { it.session.unlock() }
    private val server = LocalHttps.server()
    /**
     * 1.5 MB of seeded bytes that begin with LocalHttps.aviHead, under the 16 MiB mark, so this
     * file is fetched as one stream.
     */
    private val video = ByteArray(1_500_000).also { java.util.Random(7).nextBytes(it); LocalHttps.aviHead.copyInto(it) }

    @Before fun startServer() {
        // Port 0 lets the system pick a free port; server.url() later gives the real address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun stopServer() = server.shutdown()

    /** Serves [body] at every path with a strong ETag, answering `Range: bytes=N-` or `bytes=N-M` with 206. */
    private fun serve(body: ByteArray, type: String = "video/mp4", slow: Boolean = false) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // "bytes=300-" splits to ["300", ""], so to falls back to the last index;
                // "bytes=0-99" gives from 0, to 99 and a 100-byte body. Without a Range header the
                // whole body is sent with the default 200.
                val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')
                val from = range?.get(0)?.toInt() ?: 0
                val to = range?.get(1)?.toIntOrNull() ?: (body.size - 1)
                // The fixed strong ETag "v1" is what a resumed request is expected to send back as
                // If-Range.
                return MockResponse().setHeader("Content-Type", type).setHeader("ETag", "\"v1\"")
                    .setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(body, from, to + 1 - from))
                    .apply { if (range != null) setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${body.size}") }
                    .apply { if (slow) throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS) }
            }
        }
    }

    private fun request(url: String) = DownloadRequest(url, "test", null, null, -1, null, null)

    /** Waits for the first job that [done] accepts, letting the main thread run meanwhile. */
    private fun awaitJob(center: DownloadCenter, done: (DownloadJob) -> Boolean): DownloadJob {
        // 30 s deadline; the failure message prints the current job list so a stuck test shows
        // where it stopped.
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            center.jobs.value.firstOrNull(done)?.let { return it }
            check(System.currentTimeMillis() < until) { "jobs now: ${center.jobs.value}" }
            // Robolectric does not run posted main-looper work by itself while this thread waits,
            // so idle() runs it; the 20 ms sleep lets background threads move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A download of [video] served slowly, once its first 300 KB have arrived. */
    private fun slowDownloadUnderWay(): DownloadJob {
        serve(video, slow = true)
        app.downloads.start(request(server.url("/clip.mp4").toString()))
        // More than 300,000 of the 1,500,000 bytes have arrived, so the throttled body is still
        // well short of done.
        return awaitJob(app.downloads) { it.bytes > 300_000 }
    }

    /**
     * Matches the first job no longer RUNNING; tests that wait twice first clear or resume the
     * earlier job so it is not matched again.
     */
    private fun finished(center: DownloadCenter) = awaitJob(center) { it.state != DownState.RUNNING }

    /** The one video in the library: its collection and its decrypted bytes. */
    private suspend fun landed(a: App): Pair<Long?, ByteArray> {
        val dao = a.dbHolder.get().dao()
        val row = dao.allVideos().single()
        // The row's collectionId must equal that of the folder named DOWNLOADS_FOLDER, so each
        // finished download is filed there.
        assertEquals(dao.collectionIdByName(DownloadCenter.DOWNLOADS_FOLDER), row.collectionId)
        // EncryptedInputStream over openReader decrypts the vault file so the caller can compare
        // plain bytes.
        return row.collectionId to EncryptedInputStream(a.vault.openReader(row.id)).use { it.readBytes() }
    }

    @Test
    fun httpsFileLandsInDownloadsFolder() = runBlocking<Unit> {
        // Past 16 MiB the rest of the file comes in parallel 2 MiB ranges.
        val large = ByteArray(17_000_000).also { java.util.Random(3).nextBytes(it); LocalHttps.aviHead.copyInto(it) }
        serve(large)
        app.downloads.start(request(server.url("/clip.mp4").toString()))
        assertEquals("Добавлено в папку «Загрузки»", finished(app.downloads).message)
        assertArrayEquals(large, landed(app).second)
        // A finished download leaves no partial behind in the vault.
        assertTrue(app.vault.partials().isEmpty())
        // takeRequest drains the recorded requests in order; at least six carried a Range header,
        // which one plain GET could not produce.
        assertTrue(List(server.requestCount) { server.takeRequest().getHeader("Range") }.count { it != null } >= 6)
    }

    @Test
    fun hlsPlaylistOfSegmentsLandsAsOneFile() = runBlocking<Unit> {
        // Three 300,000-byte segments with distinct patterns (byte i of segment k is i*31 + k,
        // truncated), the first starting with aviHead; joined in order they must equal the landed
        // file.
        val segments = List(3) { i -> ByteArray(300_000) { (it * 31 + i).toByte() } }.also { LocalHttps.aviHead.copyInto(it[0]) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Any .m3u8 path gets a complete playlist (ended by EXT-X-ENDLIST) of three 2.0 s
                // segments, named relative to the playlist URL.
                if (path.endsWith(".m3u8")) return MockResponse().setBody(
                    "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + (0..2).joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n")
                // For "/v/seg1.ts" the text between "seg" and ".ts" is "1", which picks the second
                // segment.
                return MockResponse().setBody(Buffer().write(segments[path.substringAfter("seg").substringBefore(".ts").toInt()]))
            }
        }
        app.downloads.startHls(server.url("/v/media.m3u8").toString(), "a/b: c", DownloadCenter.MediaCtx(null, null, null))
        val job = finished(app.downloads)
        // From the title "a/b: c" the job name becomes "a b  c.ts": '/' and ':' each turn into a
        // space and ".ts" is appended.
        assertEquals("a b  c.ts", job.name)
        assertEquals("Добавлено в папку «Загрузки»", job.message)
        assertArrayEquals(segments.reduce { a, b -> a + b }, landed(app).second)
    }

    @Test
    fun pausedDownloadResumesFromItsSealedPart() = runBlocking<Unit> {
        // pause only asks; finished then waits until the job leaves RUNNING.
        app.downloads.pause(slowDownloadUnderWay().id)
        val paused = finished(app.downloads)
        assertEquals(DownloadReason.USER_PAUSE, paused.reason)
        assertEquals(DownloadGroup.PAUSED, DownloadQueue.group(paused))
        // The paused job counts in DownloadQueue's PAUSED group and its sealed part stays as one
        // vault partial.
        assertEquals(1, app.vault.partials().size)

        // Full speed from here, so the resumed part finishes quickly.
        serve(video)
        app.downloads.resume(paused.key!!)
        assertEquals("Добавлено в папку «Загрузки»", finished(app.downloads).message)
        // The first recorded request belongs to the original slow download; the second is the
        // resume.
        server.takeRequest()
        val again = server.takeRequest()
        val from = again.getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toLong()
        // The resume offset must be a whole, non-zero multiple of 65,536 within the file; for
        // example 327,680 (5 × 65,536) passes and 300,000 would not.
        assertTrue("resumed from $from", from in 65_536..video.size.toLong() && from % 65_536 == 0L)
        // If-Range carries the stored ETag, so under HTTP rules a changed file would come back
        // whole instead of as a mismatched tail.
        assertEquals("\"v1\"", again.getHeader("If-Range"))
        assertArrayEquals(video, landed(app).second)
    }

    @Test
    fun lockKeepsDownloadAndNewAppResumesItAfterRealUnlock() = runBlocking<Unit> {
        slowDownloadUnderWay()
        app.session.lock()
        val until = System.currentTimeMillis() + 10_000
        // The job holds the data key until its end.
        while (app.session.hasBackgroundUsers() && System.currentTimeMillis() < until) Thread.sleep(20)
        // The journal and the sealed part outlive the lock.
        assertEquals(1, app.vault.partials().size)
        // The downloads.state file in filesDir must still exist after the lock.
        assertTrue(File(app.filesDir, "downloads.state").exists())

        serve(video)
        // A new app over the same files; the decoy unlock is expected not to resume anything, so
        // after about 20 idle rounds the job list is still empty.
        val again = newApp(app)
        again.session.unlockDecoy()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(again.downloads.jobs.value.isEmpty())
        again.session.lock()
        shadowOf(Looper.getMainLooper()).idle()
        // Locking first and idling lets the decoy session end; only this real unlock is expected
        // to resume the journaled download to the end.
        again.session.unlock()
        assertEquals("Добавлено в папку «Загрузки»", finished(again.downloads).message)
        assertArrayEquals(video, landed(again).second)
    }

    @Test
    fun cancelRemovesPartialFile() = runBlocking<Unit> {
        // Cancel mid-download ends with reason CANCELLED and leaves neither a partial nor the
        // downloads.state journal.
        app.downloads.cancel(slowDownloadUnderWay().id)
        assertEquals(DownloadReason.CANCELLED, finished(app.downloads).reason)
        assertTrue(app.vault.partials().isEmpty())
        assertTrue(!File(app.filesDir, "downloads.state").exists())
    }

    @Test
    fun plainHttpAndHtmlPageAreRefused() = runBlocking<Unit> {
        app.downloads.start(request("http://" + server.hostName + ":" + server.port + "/clip.mp4"))
        assertEquals("Разрешены только загрузки по HTTPS", finished(app.downloads).message)
        // Removes the refused job so the next finished() call does not match it again.
        app.downloads.clearFinished()

        serve("<html><body>hello</body></html>".toByteArray(), "text/html")
        app.downloads.start(request(server.url("/page").toString()))
        // The expected message says the file is neither a video nor an archive with video and was
        // discarded; no partial is left either.
        assertEquals("Это не видео и не архив с видео, файл отброшен", finished(app.downloads).message)
        assertTrue(app.vault.partials().isEmpty())
    }

    @Test
    fun blobFromPageLandsAndLeavesTheTabInUse() = runBlocking<Unit> {
        // A tab bound to a real Activity, loaded at the same origin that the blob URL names.
        val w = app.browser.obtain(Robolectric.buildActivity(Activity::class.java).setup().get())
        w.loadUrl("https://a.example/watch")
        app.downloads.start(request("blob:https://a.example/5f1c"))
        // Plays the page's side: each script gets the JSON answer a WebView would give.
        var answered: ValueCallback<String>? = null
        var chunk = 0..0
        val until = System.currentTimeMillis() + 30_000
        // Runs until the job stops running and browser.blobJobs drops to 0, or 30 s pass.
        while ((app.downloads.jobs.value.single().state == DownState.RUNNING || app.browser.blobJobs > 0) &&
            System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(w).lastEvaluatedJavascript
            val reply = shadowOf(w).lastEvaluatedJavascriptCallback
            // The shadow keeps only the last script and its callback; the same callback as before
            // means no new script yet, so it sleeps 5 ms and polls again.
            if (reply == null || reply === answered) { Thread.sleep(5); continue }
            answered = reply
            // Answers by the script's shape: the size as a JSON string or as a number, "ready" for
            // the state read, the current chunk in Base64 for the chunk read, and "ok" for
            // anything else.
            reply.onReceiveValue(when {
                js.startsWith("String(") -> "\"${video.size}\""
                js.endsWith(".size") -> "${video.size}"
                js.endsWith(".s||''") -> "\"ready\""
                js.endsWith(".c||''") -> "\"" + java.util.Base64.getEncoder().encodeToString(video.sliceArray(chunk)) + "\""
                js.startsWith("(function(o,n)") -> "\"ok\"".also {
                    // A script ending in ")(0,1000)" gives o = 0 and n = 1000, so the next chunk
                    // read returns bytes 0 until 1000.
                    val (o, n) = js.substringAfterLast(")(").removeSuffix(")").split(',').map { it.toInt() }
                    chunk = o until o + n
                }
                else -> "\"ok\""
            })
        }
        assertEquals("Добавлено в папку «Загрузки»", finished(app.downloads).message)
        assertArrayEquals(video, landed(app).second)
        // The page stays the user's tab, and site cleanup is no longer held back.
        assertSame(w, app.browser.activeWeb.value)
        // blobJobs back at 0 means no blob read is still counted against the browser.
        assertEquals(0, app.browser.blobJobs)
    }
}
