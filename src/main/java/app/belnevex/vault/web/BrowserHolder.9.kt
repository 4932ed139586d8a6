package app.belnevex.vault.web

import android.annotation.SuppressLint
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.content.MutableContextWrapper
import android.view.View
import androidx.webkit.ScriptHandler

import app.belnevex.vault.App
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@SuppressLint("SetJavaScriptEnabled")
class BrowserHolder(private val app: App) {

    class Tab(
        val w: WebView,
        val ctx: MutableContextWrapper,
    ) {
        var muteHandler: ScriptHandler? = null
        var opener: WebView? = null
        var url: String? = null
        var title: String? = null
        var loading: Boolean = false
        var loadProgress: Int = 100
        var pendingUrl: String? = null
    }

    private class SslWait(
        val host: String,
        val reason: String,
        val page: Boolean,
        val handler: SslErrorHandler,
    )

    private val url = MutableStateFlow<String?>(null)
    private val title = MutableStateFlow<String?>(null)
    private val canGoBack = MutableStateFlow(false)
    private val canGoForward = MutableStateFlow(false)
    private val siteRules = MutableStateFlow<Map<String, SiteLoginMode>>(emptyMap())

    private fun page(view: WebView, u: String?, t: String?, finished: Boolean) {
        /**
         * Views with no tab are ignored.
         */
        val tab = tabOf(view) ?: return
        tab.url = u
        /**
         * The title is kept only on a finished load, while the URL changes on every call.
         */
        if (finished) tab.title = t
        /**
         * Shared flows follow only the view held in web; other tabs update just their own Tab.
         */
        if (view === web) {
            url.value = u
            if (finished) title.value = t
            canGoBack.value = view.canGoBack()
            canGoForward.value = view.canGoForward()
        }
        // Режим запоминания входа берётся из правил для сайта, иначе — по умолчанию.
        val s = BrowserSitePolicy.navigationSite(u)
        val mode = s?.let { siteRules.value[it] } ?: SiteLoginMode.DEFAULT
        /**
         * When logins are not remembered, the whole WebView subtree is excluded from autofill.
         */
        view.setImportantForAutofill(
            if (BrowserSitePolicy.remembers(app.settings.rememberLogins, mode))
                View.IMPORTANT_FOR_AUTOFILL_YES
            else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        )
        publishTabs()
        /**
         * Saving runs only after a finished load.
         */
        if (finished) persistAsync()
    }

    /** Хендл временной страницы. */
    inner class BlobPage(private val page: WebView, val pageUrl: String?) {
        private var closed = false
        /** Выполнить js на СВОЕЙ странице (не на текущей активной). */
        suspend fun eval(js: String): String? = withContext(Dispatchers.Main) {
            // Returns null once the page is closed, so no script runs on a destroyed view. The
            // callback's "null" text for a JS null or undefined result also becomes Kotlin null.
            if (closed) null else suspendCancellableCoroutine { k ->
                page.evaluateJavascript(js) { k.resume(if (it == null || it == "null") null else it) }
            }
        }
        /** Уничтожить временную вкладку. */
        suspend fun close() = withContext(Dispatchers.Main) {
            // Repeated close calls do nothing. The flag also makes later eval calls return null.
            if (closed) return@withContext
            closed = true
            // Entries keyed by pageUrl are dropped before the view is destroyed.
            mediaCandidates.remove(pageUrl)
            blobWarnShown.remove(pageUrl)
            rememberBlobTargets.remove(pageUrl)
            blobPages.remove(pageUrl)
            destroyTab(page)
            publishTabs()
        }
    }

    private class SavedTab(val url: String, val title: String?)

    data class MediaCandidate(
        val url: String,
        val kind: MediaRules.Kind,
        val referer: String? = null,
        val how: String = "запрос",
    )

    /** Запрос по ошибке SSL для сайта. */
    class SslPrompt(val host: String, val reason: String, val page: Boolean)

    companion object
}
