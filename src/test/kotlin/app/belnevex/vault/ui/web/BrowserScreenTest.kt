/*
 * Drives the in-app browser through its Compose screen: each test opens the browser from the root
 * navigation with openBrowser, then types addresses, taps menu items by their Russian labels and
 * checks the browser holder, the library and the downloads queue. Robolectric's WebView loads
 * nothing, so visit and pageRequest feed page events by hand. The download tests first call serve
 * to give the local HTTPS server a dispatcher, and only then call pickMedia, which asks that
 * server for a URL. landedInLibrary then waits for the download and compares the decrypted vault
 * bytes with video.
 */
package app.belnevex.vault.ui.web

import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebStorageCompat
import app.belnevex.vault.LocalHttps
import app.belnevex.vault.StartTestSupport
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.download.DownState
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.download.DownloadReason
import app.belnevex.vault.ui.RootNav
import app.belnevex.vault.ui.Screen
import app.belnevex.vault.web.SiteCleanupWebView
import app.belnevex.vault.web.SiteLoginMode
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The browser opened from Root; Robolectric's WebView loads nothing, so the page's events are fed by hand. */
@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest : StartTestSupport() {
    private val server = LocalHttps.server()
    /**
     * 1_500_000 bytes from a Random seeded with 5, so every run serves the same data, with
     * LocalHttps.aviHead copied over the start; the .ts branch of serve splits it at 750_000 into
     * two halves that rejoin to exactly this array.
     */
    private val video = ByteArray(1_500_000).also { java.util.Random(5).nextBytes(it); LocalHttps.aviHead.copyInto(it) }

    @After fun stopServer() = server.shutdown()

    /**
     * Throws when no tab is active, because activeWeb is null then.
     */
    private fun web(): WebView = app.browser.activeWeb.value!!

    private fun openBrowser() {
        firstRun()
        // RootNav is taken from the activity's ViewModelProvider on the UI thread, and the
        // empty-bookmarks text is the sign that the browser screen is showing.
        rule.runOnUiThread { ViewModelProvider(rule.activity)[RootNav::class.java].open(Screen.Browser) }
        waitFor("Закладок пока нет")
    }

    /** Opens [url] from the address bar; the WebView then reports the page started and finished. */
    private fun visit(url: String): WebView {
        // The WebView is returned after the page events, so a caller can keep it and compare it
        // with the views of later tabs.
        go(url)
        page()
        return web()
    }

    /**
     * The overflow menu lists options by label; a setting that is on carries a "✓ " prefix, so the
     * label to tap changes with the state, as adBlockingTurnsOffAndOnFromTheMenu shows.
     */
    private fun menu(item: String) { tap("⋮"); tap(item) }

    /** Serves [video] (slowly if asked) and a master playlist whose 720p variant has two segments. */
    private fun serve(slow: Boolean = false) {
        // Requests are matched by path suffix in this order. Any path not caught by the first
        // three branches, such as /movie.mp4 or low.m3u8, gets the whole video as video/mp4.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // With slow, the body arrives 32 KiB per 100 ms, so 1_500_000 bytes take about 46
                // chunks, or roughly 4.6 s. That keeps the job running while the pause, resume and
                // cancel taps land.
                return when {
                    path.endsWith("master.m3u8") -> MockResponse().setBody("#EXTM3U\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n")
                    path.endsWith("high.m3u8") -> MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n" +
                        "#EXTINF:2.0,\nh0.ts\n#EXTINF:2.0,\nh1.ts\n#EXT-X-ENDLIST\n")
                    // h0.ts gets bytes 0 to 749_999 and any other .ts (here h1.ts) gets 750_000 to
                    // 1_499_999, so the two segments together equal video.
                    path.endsWith(".ts") -> MockResponse().setBody(Buffer().write(video, if (path.endsWith("h0.ts")) 0 else 750_000, 750_000))
                    else -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(video))
                        .apply { if (slow) throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS) }
                }
            }
        }
        // Binds loopback on port 0, letting the system pick a free port, so no fixed port is
        // needed.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Picks [name] among the page's media in the media dialog. */
    private fun pickMedia(path: String, name: String) {
        visit("https://m.example.com/watch")
        // Reports the server URL as a request made by the page, so it appears among the page's
        // media in the dialog.
        pageRequest(server.url(path).toString())
        menu("Видео на странице")
        tap(name)
    }

    /** The finished download is the one video of the library, in the downloads collection, with the served bytes. */
    private fun landedInLibrary() {
        // Waits up to 30 s until some job has left RUNNING; the single() on the next line then
        // also requires that there is exactly one job.
        rule.waitUntil(30_000) { app.downloads.jobs.value.any { it.state != DownState.RUNNING } }
        assertEquals("Добавлено в папку «Загрузки»", app.downloads.jobs.value.single().message)
        val dao = app.dbHolder.get().dao()
        val row = runBlocking { dao.allVideos() }.single()
        // The stored video is read back through EncryptedInputStream over the vault reader, so the
        // check covers both the download and the encrypted storage round trip.
        assertArrayEquals(video, EncryptedInputStream(app.vault.openReader(row.id)).use { it.readBytes() })
        assertEquals(runBlocking { dao.collectionIdByName(DownloadCenter.DOWNLOADS_FOLDER) }, row.collectionId)
    }

    @Test
    fun tabsOpenSwitchAndCloseAndTheAddressBarRefusesScripts() {
        openBrowser()
        // A javascript: address is refused with the prompt text instead of being loaded.
        go("javascript:alert(1)")
        waitFor("Нужен адрес сайта (https://...) или слова для поиска")
        val first = visit("a.example")
        assertEquals("https://a.example", shadowOf(first).lastLoadedUrl)
        menu("Новая вкладка")
        waitFor("Закладок пока нет")
        assertNotSame(first, web())
        // "2" is the tab counter; tapping it lists the tabs, and the first tab is picked by its
        // title, which is its URL.
        tap("2")
        tap("https://a.example")
        assertSame(first, web())
        tap("2")
        // The tab list shows two ✕ buttons; index 1 closes the second, blank tab, so only the
        // first tab remains.
        rule.onAllNodes(hasText("✕"))[1].performClick()
        assertEquals(listOf("https://a.example"), app.browser.tabTitles.value)
        assertSame(first, web())
    }

    @Test
    fun adBlockingTurnsOffAndOnFromTheMenu() {
        openBrowser()
        visit("https://m.example.com/")
        // Blocking shows as an intercepted response with an empty body; a request that passes
        // through gives null, which makes this false.
        fun blocked() = pageRequest("https://ads.doubleclick.net/x.js")?.data?.available() == 0
        assertTrue(blocked())
        menu("✓ Блокировать рекламу")
        assertFalse(app.settings.adBlock || blocked())
        menu("Блокировать рекламу")
        assertTrue(app.settings.adBlock && blocked())
    }

    /**
     * The shadows make WebViewFeature report site deletion and make WebStorageCompat record the
     * site and finish at once; instrumentedPackages lets Robolectric shadow the androidx.webkit
     * classes.
     */
    @Test
    @Config(shadows = [SiteCleanupWebView::class, SiteDeletingWebStorage::class], instrumentedPackages = ["androidx.webkit"])
    fun siteSetToForgetLoginsAndItsDataCleared() {
        app.settings.rememberLogins = true
        openBrowser()
        visit("https://m.example.com/")
        menu("Данные сайтов")
        // The dialog scrolls; its buttons are brought into view first.
        for (button in listOf("Не сохранять вход", "Очистить данные этого сайта")) {
            rule.onNode(hasText(button) and hasClickAction()).performScrollTo().performClick()
        }
        // The page was on m.example.com, yet the rule is kept under example.com.
        assertEquals(mapOf("example.com" to SiteLoginMode.FORGET), app.browser.siteRules.value)
        tap("Очистить")
        waitFor("Данные example.com и его поддоменов очищены")
        assertEquals(listOf("example.com"), SiteDeletingWebStorage.deleted)
        // The site's only tab was closed for a fresh one.
        assertNull(app.browser.url.value)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun savedBookmarkOpensFromANewTab() {
        openBrowser()
        visit("https://m.example.com/a")
        menu("В закладки")
        tap("Сохранить")
        val ctrl = app.library.value!!
        // The bookmark is saved asynchronously, so the test waits until the flow's first value
        // holds it.
        rule.waitUntil { runBlocking { ctrl.bookmarks.first() }.isNotEmpty() }
        assertEquals("https://m.example.com/a", runBlocking { ctrl.bookmarks.first() }.single().url)
        menu("Новая вкладка")
        tap("https://m.example.com/a")
        assertEquals("https://m.example.com/a", shadowOf(web()).lastLoadedUrl)
        // The bookmark opened in the new tab, so the first tab is still there and there are two
        // tabs.
        assertEquals(2, app.browser.tabTitles.value.size)
    }

    @Test
    fun fileFromTheMediaDialogLandsInTheLibrary() {
        serve()
        openBrowser()
        pickMedia("/movie.mp4", "movie.mp4")
        waitFor("Очередь скачиваний")
        landedInLibrary()
    }

    @Test
    fun hlsVariantChosenInTheMediaDialogLandsInTheLibrary() {
        serve()
        openBrowser()
        pickMedia("/v/master.m3u8", "master.m3u8")
        // The label comes from the 1280x720 variant: 720p, and BANDWIDTH 2000000 shown as 2.0
        // Мбит/с.
        tap("720p · 2.0 Мбит/с")
        landedInLibrary()
        // Drains every request the server recorded; both segments of the 720p variant must be
        // among them.
        assertTrue(List(server.requestCount) { server.takeRequest().path }.containsAll(listOf("/v/h0.ts", "/v/h1.ts")))
    }

    @Test
    fun queuePausesResumesAndCancels() {
        serve(slow = true)
        openBrowser()
        pickMedia("/movie.mp4", "movie.mp4")
        tap("Приостановить")
        tap("Продолжить")
        tap("Отмена")
        rule.waitUntil(10_000) { app.downloads.jobs.value.single().reason == DownloadReason.CANCELLED }
        // After cancelling, no partial download may remain in the vault.
        assertTrue(app.vault.partials().isEmpty())
    }
}

/** A device WebView's site-scoped deletion of browsing data, which finishes at once. */
@Implements(WebStorageCompat::class)
class SiteDeletingWebStorage {
    companion object {
        val deleted = mutableListOf<String>()

        /**
         * Records the site in deleted, a companion list that is shared for the whole process, and
         * runs done synchronously, so the "cleared" notice can appear without waiting.
         */
        @JvmStatic @Implementation
        fun deleteBrowsingDataForSite(storage: WebStorage, site: String, done: Runnable): String {
            deleted += site
            done.run()
            return site
        }
    }
}
