/*
 * Tests the browser holder directly, without Compose. Each test builds an unlocked test app and a
 * bare Activity, takes WebViews from obtain or newTab, and calls the WebViewClient that the holder
 * installed, reached through Robolectric's shadow. The tests check address rules, the tab limit,
 * what locking does to pages, ad blocking and media capture, decoding of script results, per-site
 * login rules and whether tabs survive a newApp restart.
 */
package app.belnevex.vault.web

import android.app.Activity
import android.os.Looper
import java.time.Duration
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewFeature
import app.belnevex.vault.App
import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import app.belnevex.vault.webRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What the holder decides; Robolectric's WebView loads no page, so page events are fed by hand. */
@RunWith(RobolectricTestRunner::class)
class BrowserHolderTest {
    /**
     * Every test starts with the session unlocked; tests about locking lock it themselves.
     */
    private val app = testApp().also { it.session.unlock() }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun client(w: WebView): WebViewClient = shadowOf(w).webViewClient

    /**
     * forMainFrame marks the request as a top-level navigation of the tab.
     */
    private fun request(url: String) = webRequest(url, forMainFrame = true)

    /** The page at [url] as the WebView would report it: started, then finished. */
    private fun visit(w: WebView, url: String) {
        w.loadUrl(url)
        client(w).onPageStarted(w, url, null)
        client(w).onPageFinished(w, url)
    }

    @Test
    fun addressInputBecomesHttpsAndScriptNavigationIsRefused() {
        val holder = app.browser
        // Before any tab exists there is no page to load into.
        assertFalse(holder.loadUrl("https://example.com"))
        val w = holder.obtain(activity)
        assertTrue(holder.loadUrl(UrlRules.normalizeInput("example.com")!!))
        assertEquals("https://example.com", shadowOf(w).lastLoadedUrl)
        assertNull(UrlRules.normalizeInput("javascript:alert(1)"))

        // Returning true keeps the WebView from loading the URL itself: a javascript: link is
        // dropped and a notice is set.
        assertTrue(client(w).shouldOverrideUrlLoading(w, request("javascript:alert(1)")))
        assertEquals("Заблокирован переход: открываются только HTTPS-страницы внутри приложения", holder.notice.value)
        // An http link is also taken over, but it is reloaded as https in the same view.
        assertTrue(client(w).shouldOverrideUrlLoading(w, request("http://example.org/a")))
        assertEquals("https://example.org/a", shadowOf(w).lastLoadedUrl)
    }

    @Test
    fun tabsOpenUpToLimitAndSwitchAndCloseMoveActiveTab() {
        val holder = app.browser
        val first = holder.obtain(activity)
        // 1 + 7 = 8 tabs, and the newest one, at index 7, is active.
        val views = listOf(first) + List(7) { holder.newTab(activity)!! }
        assertEquals(8, holder.tabTitles.value.size)
        assertEquals(7, holder.currentTab.value)
        // A ninth tab is refused with null and a notice.
        assertNull(holder.newTab(activity))
        assertEquals("Максимум вкладок: 8", holder.notice.value)

        assertSame(views[2], holder.switchTo(2, activity))
        // An index out of range, such as 99, leaves the active tab at 2 and returns its view.
        assertSame(views[2], holder.switchTo(99, activity))
        assertEquals(2, holder.currentTab.value)
        // Closing a tab before the active one keeps the same page active; closing the active one moves to the next.
        holder.closeTab(0, activity)
        assertEquals(1, holder.currentTab.value)
        assertSame(views[2], holder.activeWeb.value)
        // Index 1 now holds views[2], the active tab; its successor views[3] becomes active and is
        // returned, leaving 8 − 2 = 6 tabs.
        assertSame(views[3], holder.closeTab(1, activity))
        assertEquals(6, holder.tabTitles.value.size)
    }

    @Test
    fun lockParksPagesForTenMinutesOrDropsThemAsSettingsSay() {
        val holder = app.browser
        holder.obtain(activity)
        app.session.lock()
        assertNotNull(holder.activeWeb.value)
        assertTrue(holder.reopenOnUnlock)
        // Ten minutes of main-looper time pass, after which the parked page is dropped and
        // reopening is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertNull(holder.activeWeb.value)
        assertFalse(holder.reopenOnUnlock)

        app.settings.keepPagesOnLock = false
        app.session.unlock()
        holder.obtain(activity)
        app.session.lock()
        // With keepPagesOnLock off, locking drops the page at once.
        assertNull(holder.activeWeb.value)
    }

    @Test
    fun adHostsAreBlockedAndNeverOfferedAsMedia() {
        val holder = app.browser
        val w = holder.obtain(activity)
        app.settings.adBlock = true
        val blocked = client(w).shouldInterceptRequest(w, request("https://ads.doubleclick.net/x.mp4"))
        // A blocked request gets an empty response instead of null, and the holder logs it.
        assertEquals(0, blocked!!.data.available())
        assertTrue(holder.log.value.last().startsWith("реклама заблокирована"))

        app.settings.adBlock = false
        assertNull(client(w).shouldInterceptRequest(w, request("https://ads.doubleclick.net/x.mp4")))
        assertNull(client(w).shouldInterceptRequest(w, request("https://cdn.example.com/movie.mp4")))
        // Null means the WebView fetches the URL itself. Only the cdn .mp4 is listed as media; the
        // ad-host .mp4, although later not blocked, is absent.
        assertEquals(listOf("https://cdn.example.com/movie.mp4"), holder.media.value.map { it.url })
    }

    @Test
    fun pageScriptResultIsDecodedBeforeItIsRead() {
        val holder = app.browser
        val w = holder.obtain(activity)
        w.loadUrl("https://a.example/")
        holder.checkModalNow()
        // Idling runs the script evaluation that checkModalNow posted, so the shadow has a
        // callback to answer.
        shadowOf(Looper.getMainLooper()).idle()
        // A WebView hands back a script's string result JSON-encoded.
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"1|0|cookie||Принять||0|0\"")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cookie", holder.modal.value?.kind)
    }

    @Test
    fun forgetLoginsNeedsSiteCleanup() {
        app.settings.rememberLogins = true
        // Robolectric's WebView offers no site-scoped deletion.
        assertFalse(app.browser.setSiteLoginMode("example.com", SiteLoginMode.FORGET))
        assertTrue(app.browser.siteRules.value.isEmpty())
    }

    @Test
    @Config(shadows = [SiteCleanupWebView::class], instrumentedPackages = ["androidx.webkit"])
    fun siteSetToForgetLoginsIsWrittenAndReadBack() {
        app.settings.rememberLogins = true
        assertTrue(app.browser.setSiteLoginMode("Sub.Example.com", SiteLoginMode.FORGET))
        // The mixed-case subdomain is kept as example.com and read back by a new app built from
        // this one, so the rule is persisted.
        assertEquals(mapOf("example.com" to SiteLoginMode.FORGET), newApp(app).browser.siteRules.value)
    }

    @Test
    fun tabsKeptAcrossRestartOnlyWhenSettingSaysSo() {
        // Sets saveTabs, opens an https tab and a blank one, locks, rebuilds the app, unlocks, and
        // returns the new app with the view it gives back.
        fun restartedTabs(before: App, save: Boolean): Pair<App, WebView> {
            before.settings.saveTabs = save
            val w = before.browser.obtain(activity)
            visit(w, "https://a.example/x")
            before.browser.newTab(activity)
            before.session.lock()
            val again = newApp(before)
            again.session.unlock()
            return again to again.browser.obtain(activity)
        }
        val (fresh, blank) = restartedTabs(app, false)
        assertEquals(1, fresh.browser.tabTitles.value.size)
        // Without saving, the restarted app has one tab with nothing loaded.
        assertNull(shadowOf(blank).lastLoadedUrl)
        // Only the https tab is kept; the blank one is not.
        val (kept, w) = restartedTabs(newApp(app).also { it.session.unlock() }, true)
        assertEquals(1, kept.browser.tabTitles.value.size)
        assertEquals("https://a.example/x", shadowOf(w).lastLoadedUrl)
    }
}

/** A device WebView that offers site-scoped deletion of browsing data. */
@Implements(WebViewFeature::class)
class SiteCleanupWebView {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.DELETE_BROWSING_DATA
    }
}
