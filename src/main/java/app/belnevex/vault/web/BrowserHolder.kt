/*
 * Keeps the in-app browser's tabs, each a WebView held in a Tab, and mirrors the active tab (index
 * cur) into StateFlows that the screen observes. Control comes in through obtain, newTab, switchTo
 * and closeTab, and through the WebViewClient, WebChromeClient and listeners that create installs.
 * Those update the Tab fields and then publish through page, syncFlows and publishTabs. Every
 * navigation is checked by navigationAllowed or blockedSiteResponse against per-site login rules
 * and cleanup state. On lock or detach the tabs are either parked in memory under a timeout or
 * destroyed, and destruction is deferred while blobJobs is above zero. Tab lists are encrypted
 * into tabs.bin with a copied session key that is zeroed after use.
 */
package app.belnevex.vault.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import androidx.webkit.ScriptHandler
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.crypto.EncryptingOutputStream
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.download.DownloadRequest
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Держит вкладки встроенного браузера и публикует состояние активной вкладки.
 */
@SuppressLint("SetJavaScriptEnabled")
class BrowserHolder(private val app: App) {

    /**
     * One certificate error waiting for the user: the host, a readable reason, whether it concerns
     * the page's own host, and the WebView handler that answerSsl, dropSsl or dropSslForSite later
     * proceeds or cancels.
     */
    private class SslWait(
        val host: String,
        val reason: String,
        val page: Boolean,
        val handler: SslErrorHandler,
    )

    /**
     * Copy of SslWait without the handler, published to observers so they can show the question;
     * the answer has to come back through answerSsl.
     */
    class SslPrompt(
        val host: String,
        val reason: String,
        val page: Boolean,
    )

    /**
     * Smallest record of a tab written to tabs.bin and read back from it; a blank title read from
     * disk becomes null.
     */
    private class SavedTab(val url: String, val title: String?)

    /**
     * Certificate errors waiting for a decision, in arrival order; the head of the queue is what
     * sslPrompt shows. onReceivedSslError cancels new errors once 30 are queued.
     */
    private val sslQueue = ArrayList<SslWait>()

    // Hosts the user already accepted or rejected.
    private val sslAllowed = HashSet<String>()
    /**
     * Decisions last until dropSsl (destroy, reset) or dropSslForSite clears them, so a decided
     * host is not asked about again until then.
     */
    private val sslDenied = HashSet<String>()
    /**
     * Null when no certificate question is waiting.
     */
    val sslPrompt = MutableStateFlow<SslPrompt?>(null)

    /**
     * Last known tab list, from saveTabs or from tabs.bin via loadSnapshot; obtain rebuilds live
     * tabs from it when the list is empty.
     */
    private var saved: List<SavedTab> = emptyList()
    /**
     * Live tabs in display order. Every path that removes tabs then clamps cur or resets it to 0.
     */
    private val tabs = ArrayList<Tab>()
    private var cur = 0
    /**
     * Index into saved, clamped whenever it is written so that it is valid for a non-empty saved
     * list.
     */
    private var savedCur = 0

    val url = MutableStateFlow<String?>(null)
    val title = MutableStateFlow<String?>(null)
    val progress = MutableStateFlow(0)
    val canGoBack = MutableStateFlow(false)
    val canGoForward = MutableStateFlow(false)
    val isLoading = MutableStateFlow(false)

    /**
     * Bumped on each touch, key press or user-started navigation in the active tab; observers only
     * compare values, and the number itself carries no meaning.
     */
    val userInteractionTick = MutableStateFlow(0L)

    /**
     * Rules are read once at construction. setSiteLoginMode writes the store first and updates the
     * flow only after the write succeeds, so the flow does not run ahead of disk.
     */
    private val siteRuleStore = BrowserSiteRules(app)
    val siteRules = MutableStateFlow(siteRuleStore.read())

    /**
     * Sites whose cleanup is still running, published by BrowserSiteCleanup's third callback;
     * blockedSiteReason reads it to hold back loads of those sites.
     */
    val siteCleanupPending = MutableStateFlow<Set<String>>(emptySet())
    val sitePrivacyMessage = MutableStateFlow<String?>(null)
    /**
     * Sites whose last cleanup did not complete. reportSiteCleanup adds the site on any other
     * status and removes it on COMPLETE.
     */
    private val siteCleanupFailures = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Makes forgetSiteLogins run from obtain only the first time a screen asks for the browser.
     */
    private var initialSiteCleanupStarted = false
    /**
     * Wired with three lambdas: a support check, the deletion itself, and a publisher for the
     * pending set. The deletion lambda throws when DELETE_BROWSING_DATA is missing, so an
     * unsupported deletion reaches BrowserSiteCleanup as a failure and is not silently skipped.
     */
    private val siteCleanup =
        BrowserSiteCleanup(
            { supportsSiteCleanup() },
            { site, cb ->
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
                    // cb is called from the WebStorageCompat completion callback, so completion is
                    // reported only after the platform finishes deleting.
                    WebStorageCompat.deleteBrowsingDataForSite(WebStorage.getInstance(), site) {
                        cb()
                    }
                } else {
                    throw UnsupportedOperationException("Site-scoped deletion unavailable")
                }
            },
            { siteCleanupPending.value = it },
        )
    /**
     * True from onRenderProcessUnresponsive until onRenderProcessResponsive for the active tab;
     * escapeStuck and closeModal read it before acting.
     */
    val unresponsive = MutableStateFlow(false)

    val notice = MutableStateFlow<String?>(null)
    /**
     * Last overlay detected on the active page. It is reset on tab switch, page start and destroy;
     * modalJob holds the one scheduled recheck, so scheduling a new one cancels the old.
     */
    val modal = MutableStateFlow<ModalRules.ModalInfo?>(null)
    /**
     * Main.immediate runs launched checks at once up to their first suspension when already on the
     * main thread; SupervisorJob keeps one failing check from cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var modalJob: Job? = null

    val media = MutableStateFlow<List<MediaCandidate>>(emptyList())
    /**
     * One label per tab, in the same order as tabs; currentTab is the index into it.
     */
    val tabTitles = MutableStateFlow<List<String>>(emptyList())
    val currentTab = MutableStateFlow(0)

    val activeWeb = MutableStateFlow<WebView?>(null)

    /**
     * Bounded by note to the last 80 lines; destroy and clearAndReset empty it.
     */
    val log = MutableStateFlow<List<String>>(emptyList())
    /**
     * customView, customCb and customOwner describe one fullscreen video: the view, the callback
     * that releases it, and the WebView that opened it. They are set and cleared together.
     */
    val customView = MutableStateFlow<View?>(null)
    private var customCb: WebChromeClient.CustomViewCallback? = null
    private var customOwner: WebView? = null

    /**
     * Count of BlobPage tasks, raised in beginBlob. While above zero, destruction is deferred
     * through destroyWhenIdle, park leaves timers running and clearSite refuses to run.
     */
    internal var blobJobs = 0

    /**
     * Set in place of destroy while blob jobs run; obtain sets it back to false when the browser
     * is shown again.
     */
    internal var destroyWhenIdle: Boolean = false
    /**
     * Renderer the active tab reported as unresponsive, kept so escapeStuck can terminate it.
     */
    internal var stuckRenderer: WebViewRenderProcess? = null
    private var parked = false
    /**
     * True only when park really paused the timers, so resumeTimersOnce resumes just what was
     * paused.
     */
    private var timersPaused = false
    /**
     * elapsedRealtime of the latest touch on any tab; popups are accepted within 5 seconds of it
     * and downloads within 15 seconds.
     */
    private var lastTouch = 0L
    /**
     * True from obtain until detach; onLock uses it to decide on reopenOnUnlock and on parking.
     */
    private var screenOpen = false
    /**
     * The service worker client is set on a process-wide controller, so hookServiceWorkers
     * installs it once per holder.
     */
    private var swHooked = false
    /**
     * Stays false until the first obtain, so onLock does nothing for a browser that was never
     * opened.
     */
    private var used = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // Pages parked for longer than PARK_MS are destroyed; with blob jobs still running, destruction waits until they finish.
    private val parkTimeout = Runnable { dropParked() }
    /**
     * Encrypted tab snapshots are written here, off the main thread; SupervisorJob keeps one
     * failed write from cancelling later ones.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Callers take a revision from next() on their own thread before a write is launched, and hand
     * it to write; clear receives a block that deletes files.
     */
    private val snapshotWrites = BrowserSnapshotWrites()

    private var probedSig: String? = null
    /**
     * Together with probedSig, this records which overlay was probed and how many probe scripts
     * ran for it. refreshModal probes at most twice per signature, and checkModalNow resets the
     * count.
     */
    private var probeCount = 0

    /**
     * Cached result of supportsSiteCleanup. It is volatile because blockedSiteReason reads it from
     * WebView's request interception thread, which does not query the feature itself.
     */
    @Volatile
    private var siteCleanupSupportedForRequests = false

    /**
     * Queried once, on first use; runCatching turns an exception into false, which disables
     * document-start scripts. The mute script then runs through muteFallback.
     */
    private val docStartSupported by lazy {
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }
            .getOrDefault(false)
    }
    /**
     * Both flags must be true for attachMediaWatch, because the watch script posts through the
     * oviMedia object that the listener injects.
     */
    private val listenerSupported by lazy {
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }
            .getOrDefault(false)
    }

    companion object {
        /**
         * The limit used by newTab and openPopupTab; the user messages there spell out the same
         * number 8.
         */
        const val MAX_TABS = 8

        /**
         * 10 × 60,000 ms = 600,000 ms, the ten minutes that park's log line states.
         */
        const val PARK_MS = 10 * 60_000L

        /** Глушит медиа-элементы страницы: на старте загрузки всегда, при воспроизведении
         *  и смене громкости — если нет жеста пользователя. */
        private const val MUTE_JS =
            """(function(){try{var K=Symbol.for('ovi.mute');if(window[K])return;window[K]=1;
function isM(t){return t&&(t.tagName=='VIDEO'||t.tagName=='AUDIO')}
function mute(t){try{t.muted=true}catch(x){}}
function user(){try{return !!(navigator.userActivation&&navigator.userActivation.isActive)}catch(x){return false}}
document.addEventListener('loadstart',function(e){if(isM(e.target))mute(e.target)},true);
document.addEventListener('play',function(e){if(isM(e.target)&&!user())mute(e.target)},true);
document.addEventListener('volumechange',function(e){var t=e.target;if(isM(t)&&!t.muted&&t.volume>0&&!user())mute(t)},true);
try{var op=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){if(!user())mute(this);return op.apply(this,arguments)}}catch(x){}
try{document.querySelectorAll('video,audio').forEach(mute)}catch(x){}}catch(e){}})();"""

        /** Следит за ответами fetch/XHR и событиями loadstart и сообщает через oviMedia
         *  найденные HLS, DASH и видеофайлы. */
        private const val MEDIA_WATCH_JS =
            """(function(){try{var K=Symbol.for('ovi.media');if(window[K])return;window[K]=1;
var L=window.oviMedia;if(!L||!L.postMessage)return;var sent={};
function abs(u){try{return new URL(String(u),location.href).href}catch(e){return ''}}
function send(kind,u,how){u=abs(u);if(!u||u.indexOf('https:')!==0||sent[u])return;sent[u]=1;
 try{L.postMessage(kind+'|'+how+'|'+String(location.href).slice(0,500)+'|'+u.slice(0,4000))}catch(e){}}
function byType(ct,u,how){ct=String(ct||'').toLowerCase();
 if(ct.indexOf('mpegurl')>=0)send('HLS',u,how);else if(ct.indexOf('dash+xml')>=0)send('DASH',u,how);
 else if(ct.indexOf('video/')===0&&!/[.](ts|m4s)([?#]|$)/i.test(String(u)))send('FILE',u,how)}
function txt(t,u,how){if(typeof t==='string'&&t.slice(0,7)==='#EXTM3U')send('HLS',u,how)}
var SKIP=/javascript|css|image|font|html|json|xml|video|audio|mpegurl/i;
try{var of=window.fetch;if(of)window.fetch=function(){var a=arguments;var u=a[0]&&a[0].url?a[0].url:a[0];
 return of.apply(window,a).then(function(r){try{var ct=r.headers.get('content-type')||'';var ru=r.url||u;byType(ct,ru,'fetch');
  var len=+(r.headers.get('content-length')||0);if(!SKIP.test(ct)&&len>0&&len<300000){r.clone().text().then(function(t){txt(t,ru,'fetch')}).catch(function(){})}}catch(e){}return r})}}catch(e){}
try{var XU=Symbol.for('ovi.xu');var XO=XMLHttpRequest.prototype.open,XS=XMLHttpRequest.prototype.send;
 XMLHttpRequest.prototype.open=function(m,u){try{this[XU]=u}catch(e){}return XO.apply(this,arguments)};
 XMLHttpRequest.prototype.send=function(){var x=this;try{x.addEventListener('load',function(){try{
  var ct=x.getResponseHeader('content-type')||'';var u=x.responseURL||x[XU];byType(ct,u,'xhr');
  if((x.responseType===''||x.responseType==='text')&&!SKIP.test(ct)){var t=x.responseText;if(t&&t.length<300000)txt(t,u,'xhr')}}catch(e){}})}catch(e){}
  return XS.apply(this,arguments)}}catch(e){}
document.addEventListener('loadstart',function(e){try{var t=e.target;var s=t&&(t.currentSrc||t.src);
 if(s&&String(s).indexOf('https:')===0)send('SRC',s,'src')}catch(x){}},true);
}catch(e){}})();"""
    }

    // Resolves every queued error of the prompted host, then shows the next queued prompt.
    fun answerSsl(allow: Boolean) {
        // Returns quietly when no prompt is showing, for example on a second tap after the prompt
        // was already answered.
        val prompt = sslPrompt.value ?: return
        // Every queued error for the prompted host is answered at once. With three errors for
        // a.example and one for b.example queued, one answer settles the three, and b.example
        // becomes the next prompt.
        val matching = sslQueue.filter { it.host == prompt.host }
        sslQueue.removeAll(matching.toSet())
        if (allow) {
            sslAllowed += prompt.host
            // runCatching keeps one failing handler from stopping the rest of the batch.
            matching.forEach { runCatching { it.handler.proceed() } }
            note("сертификат принят вручную: " + prompt.host)
        } else {
            sslDenied += prompt.host
            matching.forEach { runCatching { it.handler.cancel() } }
            note("сертификат отклонён: " + prompt.host)
        }
        // Builds the next prompt from the new queue head, or null when the queue is empty.
        sslPrompt.value = sslQueue.firstOrNull()?.let { SslPrompt(it.host, it.reason, it.page) }
    }

    /**
     * Cancels every waiting error and forgets all host decisions; destroy and clearAndReset call
     * it, so a new session remembers no certificate exceptions.
     */
    private fun dropSsl() {
        sslQueue.forEach { runCatching { it.handler.cancel() } }
        sslQueue.clear()
        sslAllowed.clear()
        sslDenied.clear()
        sslPrompt.value = null
    }

    /**
     * Site-scoped form used by clearSite. It drops every queued error and every remembered
     * decision whose host BrowserSitePolicy.site maps to the given site, then rebuilds the prompt,
     * because the head may have been removed.
     */
    private fun dropSslForSite(site: String) {
        val matching = sslQueue.filter { BrowserSitePolicy.site(it.host) == site }
        matching.forEach { runCatching { it.handler.cancel() } }
        sslQueue.removeAll(matching.toSet())
        sslAllowed.removeAll { BrowserSitePolicy.site(it) == site }
        sslDenied.removeAll { BrowserSitePolicy.site(it) == site }
        sslPrompt.value = sslQueue.firstOrNull()?.let { SslPrompt(it.host, it.reason, it.page) }
    }

    @Volatile
    var reopenOnUnlock: Boolean = false

    @Volatile
    var openDownloadsOnShow: Boolean = false

    /**
     * Активная вкладка = источник, который рисует WebView и чьё состояние публикует фасад.
     * Null when there are no tabs or cur is out of range.
     */
    internal val web: WebView? get() = tabs.getOrNull(cur)?.w

    /**
     * Gathers download context from the active tab: its user agent, a referer (the candidate's own
     * when known, otherwise the page URL) and the cookies for the page URL. With no tab, or when
     * getCookie throws, those fields are null.
     */
    fun mediaContext(
        c: MediaCandidate? = null,
    ): DownloadCenter.MediaCtx {
        val w = web
        val pageUrl = w?.url
        val cookies = try { CookieManager.getInstance().getCookie(pageUrl ?: "") } catch (e: Throwable) { null }
        return DownloadCenter.MediaCtx(
            w?.settings?.userAgentString,
            c?.referer ?: pageUrl,
            cookies,
        )
    }

    /**
     * One browser tab: its WebView, the MutableContextWrapper it was created with (rebased to the
     * showing screen's context or to the app), and the state that syncFlows republishes on a
     * switch. pendingUrl holds a restored or blocked address that loads only when the tab becomes
     * active. loadProgress starts at 100 so a new tab looks idle.
     */
    class Tab(
        val w: WebView,
        val ctx: MutableContextWrapper,
    ) {
        /**
         * Non-null exactly while the document-start mute script is installed on this tab, so
         * applyMute can remove it later.
         */
        var muteHandler: ScriptHandler? = null
        /**
         * The WebView whose page opened this tab as a popup; closeByView returns focus to it.
         */
        var opener: WebView? = null
        var url: String? = null
        var title: String? = null
        var loading: Boolean = false
        var loadProgress: Int = 100
        var pendingUrl: String? = null
    }

    /**
     * Stores the URL on the owning tab, and the title only when finished, so the start of a load
     * does not wipe the old title. Flows are updated only when the view is the active tab.
     * Autofill importance is recomputed because the navigation may have changed the site, and the
     * tabs are saved only on finish.
     */
    private fun page(view: WebView, u: String?, t: String?, finished: Boolean) {
        val tab = tabOf(view) ?: return
        tab.url = u
        if (finished) tab.title = t
        if (view === web) {
            url.value = u
            if (finished) title.value = t
            canGoBack.value = view.canGoBack()
            canGoForward.value = view.canGoForward()
        }
        // Режим запоминания входа берётся из правил для сайта, иначе — по умолчанию.
        val s = BrowserSitePolicy.navigationSite(u)
        // A site with no rule gets DEFAULT; BrowserSitePolicy.remembers then combines it with the
        // global rememberLogins setting.
        val mode = s?.let { siteRules.value[it] } ?: SiteLoginMode.DEFAULT
        view.setImportantForAutofill(
            if (BrowserSitePolicy.remembers(app.settings.rememberLogins, mode))
                View.IMPORTANT_FOR_AUTOFILL_YES
            else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        )
        publishTabs()
        if (finished) persistAsync()
    }

    /** Хендл временной страницы. */
    inner class BlobPage(internal val page: WebView, val pageUrl: String?) {
        internal var closed = false
        /** Выполнить js на СВОЕЙ странице (не на текущей активной). */
        suspend fun eval(js: String): String = withContext(Dispatchers.Main) {
            // Runs on the main thread, as WebView calls require; BlobPageEvalTimeout receives both
            // this handle and the holder, so the script targets this handle's page and not the
            // active tab.
            BlobPageEvalTimeout(this@BlobPage, this@BrowserHolder, js).run(this)
        }
        /** Завершить blob-задачу: страница остаётся вкладкой пользователя. */
        suspend fun close() = withContext(Dispatchers.Main) {
            // The holder goes along with the handle, because ending a blob task touches holder
            // state such as blobJobs and destroyWhenIdle.
            BlobPageCloseJob(this@BlobPage, this@BrowserHolder).run(this)
        }
    }

    /**
     * One detected media address with its kind, an optional referer for the download, and a label
     * that says how it was found; addMedia keeps at most one entry per exact URL.
     */
    data class MediaCandidate(
        val url: String,
        val kind: MediaRules.Kind,
        val referer: String? = null,
        val how: String = "запрос",
    )


    /** True while the active tab is a blank start page (no URL navigation yet). */
    fun currentIsBlank(): Boolean = tabs.getOrNull(cur)?.url == null

    /** Finds the tab that owns the given WebView. */
    internal fun tabOf(wv: WebView): Tab? = tabs.firstOrNull { it.w === wv }

    /**
     * Points every tab's wrapper at c. Views created on the app context follow the showing screen
     * while open, and they are pointed back at the app when the screen leaves, so they keep no
     * reference to it.
     */
    private fun setBase(c: Context) {
        for (tab in tabs) tab.ctx.setBaseContext(c)
    }
    /** Публикует список вкладок и активный индекс во StateFlow. */
    private fun publishTabs() {
        // Если активный WebView сменился, устаревший fullscreen-режим закрывается перед публикацией.
        if (activeWeb.value !== web) hideCustom()
        tabTitles.value = tabs.map { it.title?.ifBlank { null } ?: it.url?.let { u ->
            runCatching { Uri.parse(u).host }.getOrNull() } ?: "Новая вкладка" }
        currentTab.value = cur
        activeWeb.value = web
    }

    /** Публикует наблюдаемый фасад из СОСТОЯНИЯ АКТИВНОЙ вкладки при смене вкладки. */
    private fun syncFlows() {
        // Copies the active tab's stored fields into the flows. With no tab the flows reset to
        // idle with progress 100, and modal is cleared because any overlay found belonged to the
        // page shown before.
        tabs.getOrNull(cur)?.let { t ->
            url.value = t.url; title.value = t.title
            canGoBack.value = t.w.canGoBack(); canGoForward.value = t.w.canGoForward()
            isLoading.value = t.loading; progress.value = t.loadProgress
        } ?: run {
            url.value = null; title.value = null; canGoBack.value = false
            canGoForward.value = false; isLoading.value = false; progress.value = 100
        }
        modal.value = null
        publishTabs()
    }

    private fun note(line: String) {
        // Drops a line that repeats the previous one and keeps only the last 80. update retries
        // atomically, which matters because interceptors call note from background threads.
        log.update { if (it.lastOrNull() == line) it else (it + line).takeLast(80) }
    }

    /** Прячет текущее fullscreen-видео и отпускает его callback. */
    fun hideCustom() {
        // Clears the fields before calling onCustomViewHidden. If WebView answers with
        // onHideCustomView, the owner check there already finds no owner and does nothing.
        val cb = customCb
        customView.value = null; customCb = null; customOwner = null
        runCatching { cb?.onCustomViewHidden() }
    }

    fun currentWeb(): WebView? = web

    fun userInteracted() {
        userInteractionTick.value = userInteractionTick.value + 1L
    }

    /** Проверяет поддержку точечной очистки и запоминает результат для проверки запросов. */
    fun supportsSiteCleanup(): Boolean {
        // Asks for the feature by its string name on each call and refreshes the cached flag.
        // create, navigationAllowed, clearSite and setSiteLoginMode call it, so request threads
        // see a recent value.
        val supported = runCatching {
            WebViewFeature.isFeatureSupported("DELETE_BROWSING_DATA")
        }.getOrDefault(false)
        siteCleanupSupportedForRequests = supported
        return supported
    }

    fun remembersLogins(): Boolean = app.settings.rememberLogins

    /**
     * Returns false without changes when the input has no site, when KEEP is asked while logins
     * are not remembered, when FORGET is asked without site cleanup support, or when the store
     * write fails. On success it reapplies autofill on all tabs and retries the active tab's
     * pending URL, which the old rule may have blocked.
     */
    fun setSiteLoginMode(input: String, mode: SiteLoginMode): Boolean {
        val site = BrowserSitePolicy.site(input) ?: return false
        if (mode == SiteLoginMode.KEEP && !app.settings.rememberLogins) return false
        if (mode == SiteLoginMode.FORGET && !supportsSiteCleanup()) return false
        val rules = siteRules.value.toMutableMap()
        // DEFAULT is stored as a missing entry, so the map holds only overrides.
        if (mode == SiteLoginMode.DEFAULT) rules.remove(site) else rules[site] = mode
        if (!siteRuleStore.write(rules)) {
            sitePrivacyMessage.value = "Не удалось сохранить настройку сайта. Повтори ещё раз"
            return false
        }
        siteRules.value = rules
        applyLoginMode()
        loadCurrentPending()
        return true
    }

    /**
     * Очищает данные сайта. Перед очисткой закрывает вкладки этого сайта; если закрылись
     * все, открывает пустую вкладку с прежним базовым контекстом.
     */
    fun clearSite(input: String, done: (SiteCleanupResult) -> Unit = {}) {
        val site = BrowserSitePolicy.site(input)
        // Closing tabs would destroy the WebView a blob task reads from, so the call ends at once
        // with FAILED and the site.
        if (blobJobs > 0) {
            sitePrivacyMessage.value =
                "Дождись завершения чтения загрузки со страницы, затем повтори очистку сайта"
            done(SiteCleanupResult(site, null, SiteCleanupStatus.FAILED))
            return
        }
        // Tabs are closed only when site cleanup is supported and not already pending for this
        // site. siteCleanup.clear below runs in every case, so unsupported, invalid or repeated
        // requests still get a result from it.
        if (site != null && supportsSiteCleanup() && !siteCleanup.isPending(site)) {
            dropSslForSite(site)
            val closing = tabs.filter { BrowserSitePolicy.navigationSite(it.url) == site }
            val front = web
            // Captured before any tab is removed, because cur may point at a tab that is about to
            // close.
            val base: Context = tabs.getOrNull(cur)?.ctx?.baseContext ?: app
            for (tab in closing) {
                tabs.remove(tab)
                runCatching { (tab.w.parent as? ViewGroup)?.removeView(tab.w) }
                runCatching { tab.w.stopLoading() }
                runCatching { tab.w.destroy() }
            }
            if (closing.isNotEmpty()) {
                if (tabs.isEmpty()) {
                    tabs.add(create().also { it.ctx.setBaseContext(base) })
                }
                val i = tabs.indexOfFirst { it.w === front }
                // If the front tab survived, focus follows it to its new index; otherwise cur is
                // clamped. With [A,B,C], cur=2 on C and C closing, front is not found, and cur=2
                // is clamped to 1, which is B.
                cur = if (i < 0) cur.coerceIn(0, tabs.lastIndex) else i
                syncFlows()
                persistAsync()
            }
        }
        // On completion it reports the result, retries the active tab's pending URL that was
        // blocked during cleanup, then hands the result to the caller.
        siteCleanup.clear(input) { result ->
            reportSiteCleanup(result)
            loadCurrentPending()
            done(result)
        }
    }

    /**
     * Keeps the failure set in step, so a site whose cleanup failed stays blocked until a cleanup
     * succeeds or its rule changes. The notice is raised only for statuses other than COMPLETE.
     */
    private fun reportSiteCleanup(result: SiteCleanupResult) {
        result.site?.let { site ->
            siteCleanupFailures.update {
                if (result.status == SiteCleanupStatus.COMPLETE) it - site else it + site
            }
        }
        sitePrivacyMessage.value = when (result.status) {
            SiteCleanupStatus.COMPLETE ->
                "Данные ${result.actualSite ?: result.site} и его поддоменов очищены"
            SiteCleanupStatus.UNSUPPORTED ->
                "Точечная очистка недоступна. Обнови Android System WebView или Chrome. Данные других сайтов не удалялись"
            SiteCleanupStatus.INVALID_SITE ->
                "Для этого адреса нельзя определить сайт для очистки"
            SiteCleanupStatus.FAILED ->
                "Не удалось завершить очистку ${result.site}. Повтори её. Данные других сайтов не удалялись"
        }
        if (result.status != SiteCleanupStatus.COMPLETE) notice.value = sitePrivacyMessage.value
    }

    /**
     * Starts one cleanup per site that BrowserSitePolicy.sitesToForget returns for the global
     * setting and the current rules. It runs on the first obtain, at the end of destroy, and on
     * lock when there is no active WebView.
     */
    private fun forgetSiteLogins() {
        for (site in BrowserSitePolicy.sitesToForget(app.settings.rememberLogins, siteRules.value)) {
            siteCleanup.clear(site) { result ->
                reportSiteCleanup(result)
                loadCurrentPending()
            }
        }
    }

    /** Текст причины, по которой адрес сейчас нельзя открыть, или null, если можно. */
    private fun blockedSiteReason(u: String?): String? {
        // Null means the address may load. The extra inputs let the policy tell apart a site still
        // being cleaned, one that cannot be cleaned, and one whose cleanup failed.
        val blocked = BrowserSitePolicy.blockedSite(
            u,
            app.settings.rememberLogins,
            siteRules.value,
            siteCleanupPending.value,
            siteCleanupSupportedForRequests,
            siteCleanupFailures.value,
        ) ?: return null
        val site = blocked.site
        return when (blocked.reason) {
            SiteAccessBlock.CLEANING ->
                "Данные ${site} ещё очищаются. Дождись завершения"
            SiteAccessBlock.UNSUPPORTED ->
                "Для ${site} включено «Не сохранять». Обнови Android System WebView или измени настройку сайта: точечная очистка сейчас недоступна"
            SiteAccessBlock.FAILED ->
                "Не удалось очистить ${site}. Повтори очистку в «Данных сайтов» или измени правило входа, прежде чем открыть сайт"
        }
    }

    /**
     * A blocked request gets a local 403 plain-text response carrying the reason, without reaching
     * the network. Only main-frame requests raise the notice, so blocked subresources do not flood
     * it. Both interceptors call this from background threads.
     */
    private fun blockedSiteResponse(request: WebResourceRequest): WebResourceResponse? {
        val reason = blockedSiteReason(request.url.toString()) ?: return null
        if (request.isForMainFrame) {
            notice.value = reason
            sitePrivacyMessage.value = reason
        }
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Forbidden",
            emptyMap(),
            reason.byteInputStream())
    }

    /**
     * Refreshes the support flag first, so the check works with the current feature state.
     */
    private fun navigationAllowed(url: String?): Boolean {
        supportsSiteCleanup()
        val reason = blockedSiteReason(url) ?: return true
        notice.value = reason
        return false
    }

    /**
     * A blocked pending URL is kept, so a later retry after a rule change or a cleanup can still
     * load it; it is cleared only right before loading.
     */
    private fun loadPending(tab: Tab) {
        val pending = tab.pendingUrl ?: return
        if (!navigationAllowed(pending)) return
        tab.pendingUrl = null
        tab.w.loadUrl(pending)
    }

    private fun loadCurrentPending() {
        tabs.getOrNull(cur)?.let(::loadPending)
    }

    /**
     * Returns false with no active tab, when the address is blocked, or when loadUrl throws. true
     * means the load was issued, not that the page loaded.
     */
    fun loadUrl(u: String): Boolean {
        val w = web ?: return false
        if (!navigationAllowed(u)) return false
        userInteracted()
        return runCatching { w.loadUrl(u); true }.getOrElse {
            notice.value = "Не удалось открыть страницу. Повтори ещё раз"
            false
        }
    }

    fun reload(): Boolean {
        val w = web ?: return false
        if (!navigationAllowed(w.url)) return false
        userInteracted()
        return runCatching { w.reload(); true }.getOrElse {
            notice.value = "Не удалось обновить страницу"
            false
        }
    }

    /**
     * Checks the history entry the move would land on against the site policy first, so a blocked
     * entry is refused here and not stopped later in onPageStarted.
     */
    private fun goHistory(delta: Int): Boolean {
        val w = web ?: return false
        val history = runCatching { w.copyBackForwardList() }.getOrNull() ?: return false
        // With currentIndex 3 and delta -1 the target is entry 2; an index outside 0 until size
        // returns false.
        val index = history.currentIndex + delta
        if (index < 0 || index >= history.size) return false
        val target = history.getItemAtIndex(index)?.url ?: return false
        if (!navigationAllowed(target)) return false
        userInteracted()
        return runCatching { w.goBackOrForward(delta); true }.getOrElse {
            notice.value = "Не удалось перейти на страницу"
            false
        }
    }

    fun goBack(): Boolean = goHistory(-1)
    fun goForward(): Boolean = goHistory(1)

    /**
     * Marks the tab idle at once instead of waiting for a callback; back and forward state are
     * read under runCatching and default to false.
     */
    fun stop() {
        val tab = tabs.getOrNull(cur) ?: return
        userInteracted()
        runCatching { tab.w.stopLoading() }.onFailure {
            notice.value = "Не удалось остановить загрузку страницы"
        }
        tab.loading = false
        isLoading.value = false
        canGoBack.value = runCatching { tab.w.canGoBack() }.getOrDefault(false)
        canGoForward.value = runCatching { tab.w.canGoForward() }.getOrDefault(false)
    }

    /**
     * Synchronous save used on lock and detach. It always refreshes saved and savedCur in memory,
     * so obtain can restore tabs even with saving off. It writes to disk only when the saveTabs
     * setting is on, and the key copy is zeroed in finally.
     */
    private fun saveTabs() {
        val (snapshotTabs, snapshotCurrent) = snapshot() ?: return
        saved = snapshotTabs
        // Three tabs with current 5 give savedCur 2; an empty list gives 0.
        savedCur = if (snapshotTabs.isNotEmpty()) snapshotCurrent.coerceIn(0, snapshotTabs.size - 1) else 0
        if (!app.settings.saveTabs) return
        runCatching {
            val key = app.session.copyDek()
            try {
                writeSnapshot(snapshotTabs, savedCur, key, snapshotWrites.next())
            } finally {
                key.fill(0)
            }
        }
    }

    private val tabsFile: File
        get() = File(app.filesDir, "tabs.bin")

    /** Шифрует срез во временный файл и затем переименовывает его в tabs.bin. */
    private fun writeSnapshot(snapshotTabs: List<SavedTab>, current: Int, key: ByteArray, revision: Long) {
        snapshotWrites.write(revision) {
            runCatching {
                // An empty list deletes the file instead of writing zero tabs; loadSnapshot
                // ignores a count outside 1..64 in any case.
                if (snapshotTabs.isEmpty()) {
                    tabsFile.delete()
                    return@runCatching
                }
                val bytes = ByteArrayOutputStream()
                // Layout: int count, int current index, then URL and title for each tab in
                // modified UTF-8, with "" for a missing title. writeUTF throws for strings over
                // 65,535 encoded bytes, and runCatching then drops the whole write.
                DataOutputStream(bytes).use { out ->
                    out.writeInt(snapshotTabs.size)
                    out.writeInt(current)
                    for (tab in snapshotTabs) {
                        out.writeUTF(tab.url)
                        out.writeUTF(tab.title ?: "")
                    }
                }
                // The data goes to a temporary file first and is renamed over tabs.bin, so a write
                // interrupted partway leaves the previous file in place.
                val tmp = File(app.filesDir, "tabs.tmp")
                tmp.delete()
                EncryptingOutputStream(tmp, key).use { out -> out.write(bytes.toByteArray()) }
                // If the rename fails, the old file is deleted and the rename is tried once more.
                if (!tmp.renameTo(tabsFile)) {
                    tabsFile.delete()
                    tmp.renameTo(tabsFile)
                }
            }
        }
    }

    private fun snapshot(): Pair<List<SavedTab>, Int>? {
        // Each tab's address is its URL, or the pendingUrl of a restored tab that has not loaded
        // yet. browserTabSnapshot picks the tabs and index, or returns null, in which case the
        // caller saves nothing.
        val copy = browserTabSnapshot(tabs, cur) { tab -> tab.url ?: tab.pendingUrl } ?: return null
        return Pair(copy.tabs.map { tab -> SavedTab(tab.url ?: tab.pendingUrl!!, tab.title) }, copy.current)
    }

    /** Асинхронно сохраняет срез вкладок. */
    private fun persistAsync() {
        // Runs only while saving is on and the session is unlocked. The key is copied and the
        // revision taken on the caller's thread before launching, and the copy is zeroed once the
        // write ends.
        if (!app.settings.saveTabs) return
        if (app.session.unlocked.value != true) return
        val (snapshotTabs, snapshotCurrent) = snapshot() ?: return
        // No tabs to keep: the file is deleted through clear instead of writing an empty snapshot.
        if (snapshotTabs.isEmpty()) {
            snapshotWrites.clear {
                runCatching { tabsFile.delete() }
            }
            return
        }
        val keyCopy = runCatching { app.session.copyDek() }.getOrNull() ?: return
        val snapshotRevision = snapshotWrites.next()
        ioScope.launch {
            try {
                writeSnapshot(snapshotTabs, snapshotCurrent, keyCopy, snapshotRevision)
            } finally {
                keyCopy.fill(0)
            }
        }
    }

    /**
     * Decrypts tabs.bin with a key copy that is zeroed afterwards. Any exception leaves saved
     * unchanged. A count outside 1..64 is ignored, and the index is clamped, so a stored 9 with 4
     * tabs gives 3.
     */
    private fun loadSnapshot() {
        if (!app.settings.saveTabs || !tabsFile.exists()) {
            return
        }
        runCatching {
            val key = app.session.copyDek()
            try {
                EncryptedFileReader(tabsFile, key).use { reader ->
                    DataInputStream(BufferedInputStream(EncryptedInputStream(reader))).use { input ->
                        val count = input.readInt()
                        val loadedCurrent = input.readInt()
                        if (count in 1..64) {
                            val loadedTabs = ArrayList<SavedTab>()
                            for (i in 0 until count) {
                                val tabUrl = input.readUTF()
                                val tabTitle = input.readUTF()
                                loadedTabs.add(SavedTab(tabUrl!!, tabTitle.ifBlank { null }))
                            }
                            saved = loadedTabs
                            savedCur = loadedCurrent.coerceIn(0, loadedTabs.size - 1)
                        }
                    }
                }
            } finally {
                key.fill(0)
            }
        }
    }

    /**
     * Empties the memory copy, cancels reopening on unlock, and deletes tabs.bin and tabs.tmp
     * inside snapshotWrites.clear; ok turns false when a file exists and cannot be deleted.
     */
    fun forgetTabs(): Boolean {
        saved = emptyList()
        savedCur = 0
        reopenOnUnlock = false
        var ok = true
        snapshotWrites.clear {
            for (f in listOf(tabsFile, File(app.filesDir, "tabs.tmp"))) {
                if (!runCatching { !f.exists() || f.delete() }.getOrDefault(false)) ok = false
            }
        }
        return ok
    }

    /** Сохранение вкладок выключено — стираем файл вкладок, иначе сохраняем открытые. */
    fun onSaveTabsChanged() {
        // Turning saving off deletes the file; turning it on writes the current tabs right away.
        if (!app.settings.saveTabs) snapshotWrites.clear { runCatching { tabsFile.delete() } }
        else persistAsync()
    }

    /** Вкладка для окна, открытого страницей opener. */
    private fun openPopupTab(c: Context, opener: WebView): Tab? {
        // At the limit it returns null, and onCreateWindow then refuses the window. Otherwise the
        // popup tab starts at about:blank, records its opener, and becomes active on the opener's
        // screen context.
        if (tabs.size >= MAX_TABS) { notice.value = "Максимум вкладок: 8"; return null }
        val t = create(); t.url = "about:blank"; t.opener = opener; tabs.add(t); cur = tabs.size - 1
        t.ctx.baseContext = c; syncFlows(); return t
    }

    /** закрыть вкладку по её WebView и вернуться к вкладке opener-а, если она есть. */
    private fun closeByView(w: WebView, c: Context) {
        val i = tabs.indexOfFirst { it.w === w }; if (i < 0) return
        val wasCur = i == cur
        val opener = tabs[i].opener
        closeTab(i, c)
        // Looked up after closeTab because indices shift. Focus moves only when the closed tab was
        // active: to the opener if it is still open, else to the tab on the left. Closing popup P
        // in [A,B,P] opened from A switches to A.
        val closedOpener = tabs.indexOfFirst { it.w === opener }
        if (wasCur) {
            if (closedOpener >= 0) switchTo(closedOpener, c)
            else if (i > 0) switchTo(i - 1, c)
        }
    }

    /** Новая пустая вкладка; не больше 8. */
    fun newTab(c: Context): WebView? {
        if (tabs.size >= MAX_TABS) { notice.value = "Максимум вкладок: 8"; return null }
        // The new tab goes last and becomes active; its view is returned for the caller to add to
        // its layout.
        val t = create(); tabs.add(t); cur = tabs.size - 1
        t.ctx.baseContext = c; syncFlows(); return t.w
    }

    fun switchTo(i: Int, c: Context): WebView? {
        // An index out of range leaves everything unchanged and returns the current view.
        if (i < 0 || i >= tabs.size) return web
        cur = i
        // The view is detached from any old parent and its context moved to c, so the caller can
        // add it to its own layout.
        val t = tabs[i]
        (t.w.parent as? ViewGroup)?.removeView(t.w)
        t.ctx.baseContext = c
        // отложенный адрес вкладки грузится только при переключении на неё
        loadPending(t)
        syncFlows(); return t.w
    }

    fun closeTab(i: Int, c: Context): WebView? {
        if (i < 0 || i >= tabs.size) return web
        // The tab is removed from the list before teardown; loading about:blank and clearing
        // history come before destroy.
        val t = tabs.removeAt(i)
        (t.w.parent as? ViewGroup)?.removeView(t.w)
        runCatching { t.w.loadUrl("about:blank"); t.w.clearHistory(); t.w.destroy() }
        if (tabs.isEmpty()) tabs.add(create())
        // Closing a tab left of the active one shifts cur down, so the same tab stays active:
        // cur=3 and closing 1 gives cur=2. Closing the active tab keeps the index, clamped, so in
        // [A,B,C] closing B at cur=1 activates C.
        if (i < cur) cur--
        cur = cur.coerceIn(0, tabs.size - 1)
        val nt = tabs[cur]
        (nt.w.parent as? ViewGroup)?.removeView(nt.w)
        nt.ctx.baseContext = c
        loadPending(nt)
        syncFlows(); persistAsync(); return nt.w
    }

    /** Получить WebView для показа в экране. */
    fun obtain(c: Context): WebView {
        // Entry point whenever a screen shows the browser. Parked pages are revived, the
        // first-time login cleanup starts once, and an empty tab list is rebuilt from saved,
        // reading tabs.bin first when memory holds nothing.
        unpark()
        if (!initialSiteCleanupStarted) {
            initialSiteCleanupStarted = true
            forgetSiteLogins()
        }
        if (tabs.isEmpty()) {
            if (saved.isEmpty()) loadSnapshot()
            if (saved.isNotEmpty()) {
                saved.forEach { t -> create().also {
                    it.url = t.url; it.title = t.title
                    // Restored tabs keep their address in pendingUrl, so only the active one loads
                    // now; the rest load when switchTo selects them.
                    it.pendingUrl = t.url; tabs.add(it)
                } }
                cur = savedCur.coerceIn(0, tabs.size - 1)
                loadCurrentPending()
            } else { tabs.add(create()); cur = 0 }
        }
        screenOpen = true
        val w = tabs[cur].w
        setBase(c)
        // у View не может быть двух родителей: отцепляем от прежнего
        (w.parent as? ViewGroup)?.removeView(w)
        syncFlows()
        // Marks the browser as opened and cancels any deferred destroy, since pages are in use
        // again.
        used = true; destroyWhenIdle = false
        return w
    }

    /**
     * pauseTimers and resumeTimers act on all WebViews together, so any tab's view serves. The
     * also-swap reads the old flag and clears it in one expression, so timers resume only if park
     * paused them.
     */
    private fun resumeTimersOnce() { if (timersPaused.also { timersPaused = false }) tabs.firstOrNull()?.w?.run { runCatching { resumeTimers() } } }

    /** Усыпить страницы в памяти: остановить медиа, поставить WebView на паузу и запустить таймаут. */
    private fun park() {
        // Detaches every view, pauses media by script, calls onPause on each tab and rebases
        // contexts to the app. Timers pause only when no blob task runs, and dropParked is
        // scheduled PARK_MS later.
        parked = true
        hideCustom()
        for (t in tabs) {
            (t.w.parent as? ViewGroup)?.removeView(t.w)
            runCatching {
                t.w.evaluateJavascript(
                    "document.querySelectorAll('video,audio').forEach(function(m){try{m.pause()}catch(e){}})",
                    null
                )
            }
            runCatching { t.w.onPause() }
        }
        setBase(app)
        // таймеры общие для всех WebView; пока идут blob-задачи, их не останавливаем
        if (blobJobs == 0) tabs.firstOrNull()?.w?.run { runCatching { pauseTimers(); timersPaused = true } }
        mainHandler.removeCallbacks(parkTimeout)
        mainHandler.postDelayed(parkTimeout, PARK_MS)
        note("приложение заблокировано: страницы сохранены в памяти до 10 минут")
    }

    /**
     * Called when the browser is shown; logs only when pages really were parked.
     */
    fun wake() {
        if (parked) note("страницы разбужены при показе браузера")
        unpark()
        resumeTimersOnce()
    }

    /**
     * Cancels the pending timeout before resuming, so the drop cannot fire on pages that were
     * brought back.
     */
    private fun unpark() {
        if (!parked) return
        parked = false
        mainHandler.removeCallbacks(parkTimeout)
        resumeTimersOnce()
        for (t in tabs) runCatching { t.w.onResume() }
    }

    /**
     * Runs when parkTimeout fires. parked is reset first, so a second call does nothing, and
     * reopening on unlock is cancelled, because the pages are gone.
     */
    fun dropParked() {
        if (!parked) return
        parked = false
        mainHandler.removeCallbacks(parkTimeout)
        resumeTimersOnce()
        reopenOnUnlock = false
        if (blobJobs == 0) destroy() else destroyWhenIdle = true
    }

    /**
     * When parked, the pages are left to the park timeout. Otherwise the tabs are saved before
     * destroy empties the list, and destruction waits if blob jobs run.
     */
    fun detach() {
        screenOpen = false
        if (parked) return
        saveTabs()
        val w = web ?: return
        (w.parent as? ViewGroup)?.removeView(w)
        setBase(app)
        if (blobJobs == 0) destroy() else destroyWhenIdle = true
    }

    /**
     * Order matters: mark reopening, save tabs while they still exist, then park or tear down.
     * Already-parked pages keep their existing timeout.
     */
    fun onLock() {
        if (!used) return
        if (screenOpen) reopenOnUnlock = true
        saveTabs()
        if (parked) return
        val toForget = BrowserSitePolicy.sitesToForget(app.settings.rememberLogins, siteRules.value)
        // страницы можно оставить в памяти, только если ни один сайт не нужно разлогинить
        if (screenOpen && app.settings.keepPagesOnLock && tabs.isNotEmpty() && toForget.isEmpty()) {
            park()
            return
        }
        val w = web
        // With no active WebView there is nothing to detach, so the two cleanup steps destroy
        // would run are called directly.
        if (w == null) {
            clearData()
            forgetSiteLogins()
            return
        }
        (w.parent as? ViewGroup)?.removeView(w)
        setBase(app)
        if (blobJobs == 0) destroy() else destroyWhenIdle = true
    }

    /** Страница текущей вкладки для blob-задачи; пока задача идёт, holder не уничтожается. */
    suspend fun beginBlob(): BlobPage? = withContext(Dispatchers.Main) {
        val view = web ?: return@withContext null
        blobJobs++
        BlobPage(view, view.url)
    }

    internal fun destroy() {
        hideCustom()
        modalJob?.cancel()
        modal.value = null
        dropSsl()
        // The list is copied because tabs is emptied before the WebViews are torn down; the flows
        // are then reset to the no-tab state.
        val list = ArrayList(tabs)
        clearData()
        tabs.clear()
        cur = 0
        destroyWhenIdle = false
        for (t in list) {
            (t.w.parent as? ViewGroup)?.removeView(t.w)
            runCatching { t.w.loadUrl("about:blank"); t.w.clearHistory(); t.w.destroy() }
        }
        tabTitles.value = emptyList()
        currentTab.value = 0
        activeWeb.value = null
        log.value = emptyList()
        url.value = null
        title.value = null
        progress.value = 0
        canGoBack.value = false
        canGoForward.value = false
        isLoading.value = false
        forgetSiteLogins()
    }

    /** Очистить кэш, историю и формы вкладок; хранилище и куки — если входы не запоминаются или [forceCookies]. */
    fun clearData(forceCookies: Boolean = false): Boolean {
        // All steps are collected first and run together by runBrowserCleanup, whose result is
        // returned. Storage and cookies are wiped only when forced or when logins are not
        // remembered.
        val steps = ArrayList<() -> Unit>()
        for (t in tabs.toList()) {
            steps.add { t.w.clearCache(true) }
            steps.add { t.w.clearHistory() }
            steps.add { t.w.clearFormData() }
        }
        if (forceCookies || !app.settings.rememberLogins) {
            steps.add { WebStorage.getInstance().deleteAllData() }
            steps.add { CookieManager.getInstance().removeAllCookies(null) }
            steps.add { CookieManager.getInstance().flush() }
        }
        return runBrowserCleanup(steps)
    }

    /** Перепроверить окно на странице через заданные задержки. */
    private fun scheduleModalCheck(w: WebView, vararg delaysMs: Long) {
        // Delays count from launch: 500, 1000 and 2000 wait 500 ms, then 500 more, then 1000 more,
        // checking after each wait. A new schedule cancels the previous one.
        modalJob?.cancel()
        modalJob = mainScope.launch {
            var done = 0L
            for (d in delaysMs) {
                if (d > done) delay(d - done)
                done = d
                refreshModal(w)
            }
        }
    }

    /**
     * Detects the overlay, and after every await the page token makes the check stop if the tab or
     * its URL changed. A blocking overlay gets at most two probes per signature, then a rendering
     * repair, where invalidate forces a redraw. The flow changes only when the signature differs,
     * which avoids repeated log lines.
     */
    internal suspend fun refreshModal(w: WebView) {
        if (w !== web) return                      // вкладка уже не текущая
        val token = BrowserPageToken(w, w.url)
        val raw = evalOn(w, ModalRules.detectJs())
        val info = ModalRules.parse(raw)
        if (!token.isCurrent(web) { it.url }) return  // пока считали, пользователь ушёл
        if (info != null && info.blocking) {
            // Для нового окна счётчик проверок начинается заново
            if (info.signature != probedSig) {
                probedSig = info.signature
                probeCount = 0
            }
            val count = probeCount
            // For three calls on the same blocking overlay, the first two probe and the third goes
            // straight to the repair.
            if (count < 2) {
                probeCount = count + 1
                val shown = evalOn(w, ModalRules.probeJs())
                if (shown.isNotEmpty()) note("окно, отображение: $shown")
                if (!token.isCurrent(web) { it.url }) return
            }
            val repaired = evalOn(w, ModalRules.repairRenderingJs())
            if (repaired.startsWith("done")) {
                note("окно: исправлено отображение (" + repaired.substringAfter("done:", "") + ")")
                w.invalidate()
                val after = evalOn(w, ModalRules.probeJs())
                if (after.isNotEmpty()) note("окно после исправления: $after")
            }
            if (!token.isCurrent(web) { it.url }) return
        }
        val previous = modal.value
        if (info?.signature != previous?.signature) {
            modal.value = info
            if (info != null) note("окно на странице: ${info.describe()}")
            else if (previous != null) note("окно на странице закрылось")
        }
    }

    /** Применяет режим входа к WebView вкладки: то, на что это влияет у нас,
     *  — только предложение сохранить пароль и автозаполнение. */
    fun applyLoginMode() {
        // Same decision as in page, repeated for every tab after a rule or setting change.
        for (tab in tabs) {
            val mode = BrowserSitePolicy.navigationSite(tab.url)
                ?.let { siteRules.value[it] }
                ?: SiteLoginMode.DEFAULT
            tab.w.setImportantForAutofill(
                if (BrowserSitePolicy.remembers(app.settings.rememberLogins, mode))
                    View.IMPORTANT_FOR_AUTOFILL_YES
                else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            )
        }
    }

    /**
     * Forces a storage and cookie wipe, deletes saved tabs, cancels parking, prompts and modal
     * checks, then starts over with one blank tab on context. Returns true only when both the data
     * clear and the file deletion succeeded.
     */
    fun clearAndReset(context: Context): Boolean {
        val cleared = clearData(true)
        val forgot = forgetTabs()
        hideCustom()
        dropSsl()
        mainHandler.removeCallbacks(parkTimeout)
        parked = false
        resumeTimersOnce()
        destroyWhenIdle = false
        modalJob?.cancel()
        modal.value = null
        val old = tabs.toList()
        tabs.clear()
        cur = 0
        for (tab in old) {
            runCatching { (tab.w.parent as? ViewGroup)?.removeView(tab.w) }
            runCatching { tab.w.stopLoading() }
            runCatching { tab.w.destroy() }
        }
        val tab = create()
        tab.ctx.setBaseContext(context)
        tabs.add(tab)
        media.value = emptyList()
        log.value = emptyList()
        notice.value = null
        unresponsive.value = false
        stuckRenderer = null
        syncFlows()
        return cleared && forgot
    }

    fun applyUserAgent() { tabs.forEach { applyUa(it.w) } }

    /**
     * Starts from the default agent each time, so switching modes back and forth gives no
     * cumulative edits. Chrome mode removes "; wv" and the " Version/x.y" token.
     */
    private fun applyUa(w: WebView) {
        // В режиме Chrome из UA убираются признаки WebView: "; wv" и " Version/x.y"
        val defaultUa = WebSettings.getDefaultUserAgent(app)
        w.settings.userAgentString = if (app.settings.chromeMode)
            Regex(" Version/\\d+\\.\\d+").replace(defaultUa.replace("; wv", ""), "")
        else defaultUa
        note("User-Agent: " + if (app.settings.chromeMode) "режим Chrome" else "стандартный")
    }

    suspend fun currentUrl(): String? = withContext(Dispatchers.Main) { web?.url }
    /**
     * Targets whichever tab is active at call time and throws IOException when none is; the
     * callback resumes the suspended call with the script's result.
     */
    suspend fun eval(js: String): String = withContext(Dispatchers.Main) {
        val view = web ?: throw IOException("Браузер закрыт")
        suspendCancellableCoroutine<String> { cont ->
            view.evaluateJavascript(js, EvalCallback(cont))
        }
    }

    /**
     * Returns "" for a closed tab or after 2,000 ms without an answer, so callers read "" as
     * nothing found.
     */
    private suspend fun evalOn(w: WebView, js: String): String = withContext(Dispatchers.Main) {
        // Вкладку уже закрыли — считать нечего.
        if (tabOf(w) == null) return@withContext ""
        // Зависший рендерер не ждём дольше двух секунд.
        withTimeoutOrNull(2_000) { EvalOnScript(w, js).run(this) } ?: ""
    }

    /** Заново ищет модальное окно на странице и сообщает, если окон нет. */
    fun checkModalNow() {
        // Resets the probe count, so a manual check probes the overlay again even if it was probed
        // before.
        val w = web ?: return
        mainScope.launch {
            probeCount = 0
            refreshModal(w)
            if (modal.value == null) note("окон на странице не найдено")
        }
    }

    /** Уводит с зависшей страницы: назад по истории, а если некуда — закрывает зависший рендерер. */
    fun escapeStuck(): Boolean {
        // Returns true whenever the active tab is flagged unresponsive, whichever branch ran.
        // Going back is tried first; renderer termination needs API 29.
        if (!unresponsive.value) return false
        val w = web ?: return false
        val renderer = stuckRenderer
        if (w.canGoBack()) {
            note("назад с зависшей страницы")
            w.goBack()
            // Если и после возврата рендерер не отвечает, он закрывается.
            mainScope.launch { EscapeStuckRenderer(renderer, this@BrowserHolder, w).run(this) }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            note("зависшая страница закрыта")
            runCatching { renderer?.terminate() }
            unresponsive.value = false
        }
        return true
    }

    /** Пытается закрыть блокирующее модальное окно шагами из ModalRules; окно считается закрытым, когда его сигнатура сменилась. */
    suspend fun closeModal(): Boolean {
        // Tries each entry of ModalRules.closeSteps in order. After a step reports done it waits
        // 400 ms for the page to react and detects again; success means the overlay is gone or its
        // signature changed. The token aborts after any await if the user left the page.
        val w = web ?: return false
        val page = BrowserPageToken(w, w.url)
        if (unresponsive.value) return false
        var result: String = evalOn(w, ModalRules.detectJs())
        val first = ModalRules.parse(result)
        if (!page.isCurrent(web) { it.url }) return false
        if (first == null || !first.blocking) {
            // Окна нет или оно не блокирует страницу: только обновляем состояние.
            modal.value = first
            return false
        }
        for (step in ModalRules.closeSteps) {
            result = evalOn(w, ModalRules.closeJs(step))
            if (!page.isCurrent(web) { it.url }) return false
            if (result == "done") {
                delay(400)
                if (!page.isCurrent(web) { it.url }) return false
                result = evalOn(w, ModalRules.detectJs())
                val now = ModalRules.parse(result)
                if (!page.isCurrent(web) { it.url }) return false
                if (now == null || now.signature != first.signature) {
                    modal.value = now
                    note("окно закрыто кнопкой «Назад» (${stepName(step)}): ${first.kind}")
                    return true
                }
            }
        }
        note("окно не закрывается со стороны приложения: ${first.kind}")
        return false
    }

    /** Человекочитаемое имя шага для отчёта. */
    private fun stepName(step: String): String = when (step) {
        "esc" -> "Escape"
        "button" -> "кнопка закрытия"
        else -> "нажатие на фон"
    }

    /**
     * Прокручивает сфокусированный элемент (в том числе внутри shadow DOM) в видимую область.
     */
    fun scrollToFocused() {
        // Runs through evalOn, so a closed tab or a stuck renderer costs at most two seconds.
        val w = web ?: return
        mainScope.launch {
            evalOn(w, ModalRules.SCROLL_TO_FOCUSED)
        }
    }

    /**
     * Uses a compareAndSet retry loop, because interceptor threads and the main thread both add
     * entries. firstForMovie is recomputed on each retry. A log line is written only for the first
     * candidate of a key, and a plain FILE from an ordinary request is not logged.
     */
    private fun addMedia(
        u: String,
        k: MediaRules.Kind,
        referer: String? = null,
        how: String = "запрос"
    ) {
        var firstForMovie = false
        while (true) {
            val previous = media.value
            // An exact URL already listed leaves the list unchanged, so the compareAndSet succeeds
            // without a change.
            val next = if (previous.any { it.url == u }) {
                previous
            } else {
                firstForMovie = previous.none { MediaRules.key(it.url) == MediaRules.key(u) }
                MediaRules.merge(
                    previous,
                    MediaCandidate(u, k, referer, how),
                    { it.url },
                    { it.kind }
                )
            }
            if (media.compareAndSet(previous, next)) break
        }
        if (firstForMovie && (k != MediaRules.Kind.FILE || how != "запрос")) {
            val host = runCatching { Uri.parse(u).host }.getOrNull().orEmpty()
            note("видео найдено ($how, ${kindName(k)}): $host …${u.substringBefore('?').takeLast(40)}")
        }
    }

    /** Публичный доступ к журналу для внешних вызовов. */
    fun noteMedia(line: String) = note(line)

    private fun kindName(k: MediaRules.Kind) = when (k) {
        MediaRules.Kind.HLS -> "поток"
        MediaRules.Kind.FILE -> "файл"
        MediaRules.Kind.DASH -> "DASH"
    }

    /** Разбирает сообщение страницы вида "KIND|origin|referer|url"; принимаются только https-ссылки из текущего WebView. */
    private fun onMediaMessage(view: WebView, msg: String?) {
        if (view !== web || msg == null || msg.length > 5000) return
        val p = msg.split('|', limit = 4)
        if (p.size < 4) return
        val u = p[3].trim()
        if (!u.startsWith("https://", ignoreCase = true)) return
        val host = runCatching { Uri.parse(u).host }.getOrNull()
        if (MediaRules.isBlockedHost(host) || AdBlocker.isBlocked(host)) return
        // Unknown kinds such as SRC fall back to classifying the URL, and then to FILE.
        val kind = when (p[0]) { "HLS" -> MediaRules.Kind.HLS; "DASH" -> MediaRules.Kind.DASH; "FILE" -> MediaRules.Kind.FILE; else -> MediaRules.classify(u) ?: MediaRules.Kind.FILE }
        val origin = p[1]
        val whereFrom = when (origin) {
            "src" -> "видео на странице"
            "xhr", "fetch" -> "ответ плеера"
            else -> origin.take(20)
        }
        val referer = p[2].takeIf { it.startsWith("https://", ignoreCase = true) }
        addMedia(u, kind, referer, whereFrom)
    }

    private fun attachMediaWatch(w: WebView) {
        if (!docStartSupported || !listenerSupported) return
        runCatching {
            // Allowed origins "*" inject the listener into frames of any origin; every message is
            // still filtered in onMediaMessage.
            WebViewCompat.addWebMessageListener(w, "oviMedia", setOf("*")) { wv, msg, _, _, _ ->
                onMediaMessage(wv, msg.data)
            }
            WebViewCompat.addDocumentStartJavaScript(w, MEDIA_WATCH_JS, setOf("*"))
        }.onFailure { note("поиск видео по ответам недоступен: ${it.message?.take(60)}") }
    }

    // Service Worker могут сами дёргать медиа-сегменты в обход страничного fetch. Если
    // WebView поддерживает SHOULD_INTERCEPT — ловим их и здесь тоже.
    private fun hookServiceWorkers() {
        // The flag is set before the feature check, so the attempt happens once per holder even
        // when unsupported; the return inside the inline runCatching leaves the whole function.
        if (swHooked) return
        swHooked = true
        runCatching {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) return
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    blockedSiteResponse(request)?.let { return it }
                    if (app.settings.adBlock && AdBlocker.isBlocked(request.url.host))
                        // Blocked ad hosts get an empty body instead of a network fetch.
                        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                    val u = request.url.toString()
                    val rng = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Range", true) }?.value
                    // Media from service workers is collected only while some tab is active, with
                    // its own label.
                    if (web != null && !AdBlocker.isBlocked(request.url.host))
                        MediaRules.classify(u, rng)?.let { addMedia(u, it, null, "служебный запрос") }
                    return null
                }
            })
        }
    }

    /** Разовый обход через JS: собирает сетевые ресурсы, которые страница уже запросила,
     *  и адреса её медиа-элементов. */
    suspend fun harvestMedia() {
        val w = web ?: return
        // The script returns at most the last 400 resource or media addresses, joined by newlines;
        // blank output means nothing to add.
        val raw = evalOn(w, """
            (function(){try{var out=[];
            try{performance.getEntriesByType('resource').forEach(function(e){out.push(e.name)})}catch(x){}
            try{document.querySelectorAll('video,source,audio').forEach(function(v){var s=v.currentSrc||v.src;if(s&&s.indexOf('https:')==0)out.push(s)})}catch(x){}
            return out.slice(-400).join('\n')}catch(e){return ''}})()""".trimIndent())
        if (raw.isBlank()) return
        var added = 0
        for (line in raw.split('\n')) {
            val u = line.trim()
            val kind = MediaRules.classify(u) ?: continue
            if (AdBlocker.isBlocked(runCatching { Uri.parse(line).host }.getOrNull())) continue
            // Считаем только адреса, которых ещё нет в списке.
            if (media.value.none { MediaRules.key(it.url) == MediaRules.key(line) }) added++
            addMedia(u, kind)
        }
        if (added > 0) note("видео найдено по списку ресурсов страницы: $added")
    }

    /** Вкл/выкл режима «вкладки открываются без звука», живьём на всех вкладках (настройка). */
    fun applyMute() {
        // Скрипт глушения при загрузке документа ставится или снимается на каждой вкладке.
        for (t in tabs) applyMute(t)
        // Глушим и то, что уже загружено на открытых страницах.
        if (app.settings.browserMuted) for (t in tabs)
            // The document-start script covers future loads only, so pages already open are muted
            // here directly; the script guards itself against running twice.
            runCatching { t.w.evaluateJavascript(MUTE_JS, null) }
    }

    /** Приводит [t] к состоянию из настроек: ставит скрипт глушения при загрузке документа
     *  или снимает его. */
    private fun applyMute(t: Tab) {
        // Without document-start support nothing is installed; muteFallback mutes on each page
        // start instead.
        if (!docStartSupported) return
        val want = app.settings.browserMuted
        if (want) {
            // Installs only when no handler exists, so repeated calls do not stack scripts.
            if (t.muteHandler == null) t.muteHandler = runCatching {
                WebViewCompat.addDocumentStartJavaScript(t.w, MUTE_JS, setOf("*"))
            }.getOrNull()
        } else {
            t.muteHandler?.let { runCatching { it.remove() } }
            t.muteHandler = null
        }
    }

    /** Запасной путь, где скрипты при загрузке документа не поддерживаются.
     *  Идемпотентен — двойной запуск ничего не сломает.*/
    private fun muteFallback(view: WebView) {
        // Called from onPageStarted, so the script runs on every page start while the setting is
        // on.
        if (docStartSupported) return
        if (app.settings.browserMuted)
            runCatching { view.evaluateJavascript(MUTE_JS, null) }
    }

    /**
     * Создаёт WebView новой вкладки и подключает к нему клиентов и слушателей.
     */
    private fun create(): Tab {
        supportsSiteCleanup()
        // The wrapper starts on the app context; obtain, newTab, switchTo and the popup path
        // rebase it to a screen context.
        val ctx = MutableContextWrapper(app)
        @Suppress("SetJavaScriptEnabled")
        val w = WebView(ctx)
        w.importantForAutofill = if (app.settings.rememberLogins)
            View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Pages never load from the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Needed for onCreateWindow to be called; popups then become tabs there.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            @Suppress("DEPRECATION") setDisplayZoomControls(false)
            mediaPlaybackRequiresUserGesture = true
            saveFormData = false
            safeBrowsingEnabled = true
            // Chrome mode is applied at creation; in standard mode the default agent already
            // stands.
            if (app.settings.chromeMode) applyUa(w)
        }
        with(CookieManager.getInstance()) {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(w, true)
        }
        w.isFocusable = true
        w.isFocusableInTouchMode = true
        // Время последнего касания нужно для проверки всплывающих окон и загрузок.
        w.setOnTouchListener { v, e ->
            lastTouch = SystemClock.elapsedRealtime()
            // A press gives the view focus for keyboard input; a release on the active tab
            // schedules overlay checks 0.5, 1 and 2 seconds later. Returning false lets WebView
            // handle the touch itself.
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (v === web) userInteracted()
                    if (!v.hasFocus()) v.requestFocus()
                }
                MotionEvent.ACTION_UP -> if (v === web) {
                    userInteracted()
                    scheduleModalCheck(w, 500L, 1_000L, 2_000L)
                }
            }
            false
        }
        w.setOnKeyListener { v, _, e ->
            if (v === web && e.action == KeyEvent.ACTION_DOWN) userInteracted()
            false
        }
        // Render process callbacks need API 29; they track responsiveness only for the active
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.webViewRenderProcessClient = object : WebViewRenderProcessClient() {
            override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                if (view !== web) return
                if (!unresponsive.value) note("страница не отвечает")
                unresponsive.value = true
                stuckRenderer = renderer
                notice.value = "Страница не отвечает. Нажми «Назад», чтобы уйти с неё"
            }

            override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
                if (view !== web) return
                if (unresponsive.value) note("страница снова отвечает")
                unresponsive.value = false
                stuckRenderer = null
            }
        }
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                tabOf(view) ?: return true
                if (request.isForMainFrame && !navigationAllowed(url)) return true
                if (UrlRules.isAllowedNavigation(url)) return false
                if (url.startsWith("http://", ignoreCase = true)) {
                    view.loadUrl("https://" + url.substring(7))
                } else {
                    notice.value = "Заблокирован переход: открываются только HTTPS-страницы внутри приложения"
                    note("переход заблокирован: " + url.take(80))
                }
                return true
            }

            // WebView calls this off the main thread: site blocks first, then ad blocks, then
            // media collection for the active tab with Range and Referer headers.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                blockedSiteResponse(request)?.let { return it }
                if (app.settings.adBlock && AdBlocker.isBlocked(request.url.host)) {
                    note("реклама заблокирована: " + request.url.host)
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                // Медиа собираем только из активной вкладки.
                if (view === web) {
                    val url = request.url.toString()
                    val range = request.requestHeaders?.entries
                        ?.firstOrNull { it.key.equals("Range", true) }?.value
                    val ref = request.requestHeaders?.entries
                        ?.firstOrNull { it.key.equals("Referer", true) }?.value
                    if (!AdBlocker.isBlocked(request.url.host))
                        MediaRules.classify(url, range)?.let { addMedia(url, it, ref, "запрос") }
                }
                return null
            }

            // A blocked address is stopped and replaced with about:blank. Otherwise the tab enters
            // loading, and the active tab's media list and overlay are cleared for the new page.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                val owner = tabOf(view) ?: return
                if (!navigationAllowed(url)) {
                    runCatching { view.stopLoading() }
                    owner.loading = false
                    if (view === web) isLoading.value = false
                    runCatching { view.loadUrl("about:blank") }
                    return
                }
                owner.loading = true
                owner.loadProgress = 0
                if (view === web) {
                    media.value = emptyList()
                    modal.value = null
                    isLoading.value = true
                    progress.value = 0
                }
                muteFallback(view)
                page(view, url, null, false)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                val owner = tabOf(view) ?: return
                // Загрузка завершена, только если событие относится к текущему адресу вкладки.
                if (view.url == url) {
                    owner.loading = false
                    owner.loadProgress = 100
                    if (view === web) {
                        isLoading.value = false
                        progress.value = 100
                    }
                }
                page(view, url, view.title, true)
                if (view === web) scheduleModalCheck(view, 1_200L, 1_500L)
                runCatching {
                    val host = Uri.parse(url ?: "").host
                    // Counts cookies by splitting on ";": "a=1; b=2" gives 2, and no cookies gives
                    // 0.
                    val cookies = CookieManager.getInstance().getCookie(url ?: "")?.split(";")?.size ?: 0
                    note("страница загружена: $host, cookies: $cookies")
                }
            }

            override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                val owner = tabOf(v) ?: return
                // Subresource failures do not end the tab's loading state.
                if (!request.isForMainFrame) return
                owner.loading = false
                if (v === web) isLoading.value = false
                note("ошибка страницы: ${error.description} (${request.url.host})")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                tabOf(view) ?: return
                if (request.isForMainFrame || errorResponse.statusCode >= 500)
                    note("HTTP ${errorResponse.statusCode}: ${request.url.host}")
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                tabOf(view) ?: run { handler.cancel(); return }
                val host = runCatching { Uri.parse(error.url).host }.getOrNull() ?: "сайт"
                val reason = when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> "срок действия сертификата ещё не начался"
                    SslError.SSL_EXPIRED -> "срок действия сертификата истёк"
                    SslError.SSL_IDMISMATCH -> "сертификат выдан для другого адреса"
                    SslError.SSL_UNTRUSTED -> "сертификат выдан неизвестным центром"
                    SslError.SSL_DATE_INVALID -> "дата сертификата неверна"
                    else -> "сертификат недействителен"
                }
                // A subresource error is "page" when the view has no address yet, shows
                // about:blank, or its host equals the failing host.
                val pageHost = view.url?.let { runCatching { Uri.parse(it).host }.getOrNull() }
                val page = view.url == null || view.url == "about:blank" || pageHost == host
                // Checked in order: remembered allow, remembered deny, the queue cap, then other
                // hosts refused silently. Only page errors are queued, and a prompt is shown only
                // if none is already up.
                when {
                    host in sslAllowed -> handler.proceed()
                    // Уже отказанный хост не спрашиваем заново.
                    host in sslDenied -> handler.cancel()
                    sslQueue.size >= 30 -> handler.cancel()
                    // Ошибка подресурса с другого хоста отклоняется без вопроса.
                    !page -> {
                        sslDenied += host
                        note("ошибка сертификата: $host, $reason (часть страницы, не загружена)")
                        handler.cancel()
                    }
                    else -> {
                        note("ошибка сертификата: $host, $reason")
                        sslQueue += SslWait(host, reason, page, handler)
                        if (sslPrompt.value == null) sslPrompt.value = SslPrompt(host, reason, page)
                    }
                }
            }

            // Returning true reports the crash as handled, so the app keeps running; the tab is
            // closed in a posted task after the callback returns.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                tabOf(view) ?: return true
                note("страница аварийно закрылась" + if (detail.didCrash()) " (сбой)" else " (нехватка памяти)")
                notice.value = "Страница закрылась из-за нехватки памяти. Открой её заново"
                if (tabOf(view) != null) {
                    // Вкладку закрываем после выхода из колбэка.
                    val owner = (view.context as? MutableContextWrapper)?.baseContext ?: app
                    Handler(Looper.getMainLooper()).post {
                        val i = tabs.indexOfFirst { it.w === view }
                        if (i >= 0) closeTab(i, owner)
                    }
                }
                return true
            }

            // Also fires for address changes without a page load, so tab URLs stay current.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                page(view, url, null, false)
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                tabOf(w) ?: return false
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                    m.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                    note("JS: ${m.message().take(90)} (${m.sourceId().substringAfterLast('/').take(30)}:${m.lineNumber()})")
                return false
            }

            override fun onProgressChanged(v: WebView, p: Int) {
                tabOf(v)?.loadProgress = p
                if (v === web) progress.value = p
            }

            override fun onReceivedTitle(v: WebView, t: String?) {
                tabOf(v)?.title = t
                if (v === web) title.value = t
                publishTabs()
            }

            // Accepted with a gesture or a touch within the last 5 seconds. The new tab's view is
            // handed back through WebViewTransport and sendToTarget; returning false refuses the
            // window.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                tabOf(view) ?: return false
                // касание за последние 5 секунд тоже считается жестом пользователя
                val fresh = SystemClock.elapsedRealtime() - lastTouch < 5_000L
                if ((!isUserGesture && !fresh) || resultMsg == null) {
                    note("окно сайта заблокировано (без нажатия)")
                    notice.value = "Всплывающее окно без нажатия заблокировано"
                    return false
                }
                val owner = (view.context as? MutableContextWrapper)?.baseContext ?: app
                note("окно сайта открыто как вкладка")
                val tab = openPopupTab(owner, view) ?: return false
                val t = resultMsg.obj as WebView.WebViewTransport
                t.webView = tab.w
                resultMsg.sendToTarget()
                return true
            }

            // Closing is posted so the tab list is not changed inside the WebView callback.
            override fun onCloseWindow(window: WebView) {
                val owner = (window.context as? MutableContextWrapper)?.baseContext ?: app
                Handler(Looper.getMainLooper()).post { closeByView(window, owner) }
            }

            // Полноэкранный режим показываем только для активной вкладки.
            override fun onShowCustomView(v: View, cb: CustomViewCallback) {
                // Only the active tab may enter fullscreen; others are released at once.
                if (w !== web) {
                    runCatching { cb.onCustomViewHidden() }
                    return
                }
                hideCustom()
                customCb = cb
                customOwner = w
                customView.value = v
            }

            override fun onHideCustomView() {
                // Скрытие от чужого WebView не трогает текущий полноэкранный режим.
                if (customOwner !== w) return
                customView.value = null
                customCb = null
                customOwner = null
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Запросы разрешений от страниц всегда отклоняются.
                request.deny()
            }
        }
        // Accepted only within 15 seconds of a touch, and only for a live tab. The page URL and
        // that URL's cookies travel with the request.
        w.setDownloadListener { url, ua, disposition, mime, length ->
            tabOf(w) ?: return@setDownloadListener
            // Загрузку принимаем только вскоре после касания.
            val age = SystemClock.elapsedRealtime() - lastTouch
            if (age > 15_000L) {
                notice.value = "Загрузка без нажатия отклонена"
            } else {
                val cookie = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
                app.downloads.start(DownloadRequest(url, ua, disposition, mime, length,
                    w.url, cookie))
            }
        }
        // The service worker hook runs once; the media watch and mute script are attached before
        // the tab is handed out.
        hookServiceWorkers()
        attachMediaWatch(w)
        return Tab(w, ctx).also { applyMute(it) }
    }
}
