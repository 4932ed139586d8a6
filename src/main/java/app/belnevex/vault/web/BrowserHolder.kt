package app.belnevex.vault.web

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewFeature
import app.belnevex.vault.App
import app.belnevex.vault.download.DownloadCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

// This file is one excerpt of the BrowserHolder class. It holds the browser state flows,
// the SSL prompt queue and handling, the site-cleanup wiring, and the media context lookup.
// Members used here but declared in other parts of the class:
//   private fun note(line: String)
//   fun supportsSiteCleanup(): Boolean
//   private fun resumeTimersOnce()
//   internal fun destroy()
//   class MediaCandidate
//   class Tab
class BrowserHolder(private val app: App) {

    private class SslWait(
        val host: String,
        val reason: String,
        val page: Boolean,
        val handler: SslErrorHandler,
    )

    class SslPrompt(
        val host: String,
        val reason: String,
        val page: Boolean,
    )

    private class SavedTab(val url: String, val title: String?)

    private val sslQueue = ArrayList<SslWait>()

    // Hosts the user already accepted or rejected.
    private val sslAllowed = HashSet<String>()
    private val sslDenied = HashSet<String>()
    /**
     * Null means no certificate prompt is shown.
     */
    val sslPrompt = MutableStateFlow<SslPrompt?>(null)

    private var saved: List<SavedTab> = emptyList()
    private val tabs = ArrayList<Tab>()
    private var cur = 0
    private var savedCur = 0

    val url = MutableStateFlow<String?>(null)
    val title = MutableStateFlow<String?>(null)
    val progress = MutableStateFlow(0)
    val canGoBack = MutableStateFlow(false)
    val canGoForward = MutableStateFlow(false)
    val isLoading = MutableStateFlow(false)

    val userInteractionTick = MutableStateFlow(0L)

    private val siteRuleStore = BrowserSiteRules(app)
    val siteRules = MutableStateFlow(siteRuleStore.read())

    val siteCleanupPending = MutableStateFlow<Set<String>>(emptySet())
    val sitePrivacyMessage = MutableStateFlow<String?>(null)
    private val siteCleanupFailures = MutableStateFlow<Set<String>>(emptySet())
    private var initialSiteCleanupStarted = false
    private val siteCleanup =
        BrowserSiteCleanup(
            { supportsSiteCleanup() },
            { site, cb ->
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
                    // cb runs from the completion callback of the site-scoped deletion, not when
                    // the request is made.
                    WebStorageCompat.deleteBrowsingDataForSite(WebStorage.getInstance(), site) {
                        cb()
                    }
                } else {
                    // On this path cb is never called. Only the feature check here and the
                    // supportsSiteCleanup gate decide whether deletion is attempted.
                    throw UnsupportedOperationException("Site-scoped deletion unavailable")
                }
            },
            { siteCleanupPending.value = it },
        )
    val unresponsive = MutableStateFlow(false)

    val notice = MutableStateFlow<String?>(null)
    val modal = MutableStateFlow<ModalRules.ModalInfo?>(null)
    /**
     * Main.immediate runs work at once when already on the main thread. SupervisorJob keeps one
     * failed child, such as modalJob, from cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var modalJob: Job? = null

    val media = MutableStateFlow<List<MediaCandidate>>(emptyList())
    private val tabTitles = MutableStateFlow<List<String>>(emptyList())
    private val currentTab = MutableStateFlow(0)

    private val activeWeb = MutableStateFlow<WebView?>(null)

    private val log = MutableStateFlow<List<String>>(emptyList())
    private val customView = MutableStateFlow<View?>(null)
    private var customCb: WebChromeClient.CustomViewCallback? = null
    private var customOwner: WebView? = null

    internal var blobJobs = 0

    internal var destroyWhenIdle: Boolean = false
    internal var stuckRenderer: WebViewRenderProcess? = null
    private var parked = false
    private var timersPaused = false
    private var lastTouch = 0L
    private var screenOpen = false
    private var swHooked = false
    private var used = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // Pages parked for longer than PARK_MS are destroyed; with blob jobs still running, destruction waits until they finish.
    private val parkTimeout = Runnable { if (parked) { parked = false; note("страницы стёрты: блокировка дольше 10 минут"); resumeTimersOnce(); if (blobJobs == 0) destroy() else destroyWhenIdle = true } }
    private val ioScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO)
    private val snapshotWrites = BrowserSnapshotWrites()

    private var probedSig: String? = null
    private var probeCount = 0

    /**
     * Volatile so a write on one thread is seen by reads on other threads without locking.
     */
    @Volatile
    private var siteCleanupSupportedForRequests = false

    // WebView feature probes, evaluated once on first use.
    private val listenerSupported: Boolean by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }
    private val docStartSupported: Boolean by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    companion object {
        const val MAX_TABS = 8

        /**
         * 10 × 60_000 = 600_000 ms, the ten minutes named in the parkTimeout note.
         */
        const val PARK_MS = 10 * 60_000L

        /**
         * Returns newline-joined URLs, keeping only the last 400 entries. Only media element
         * sources are limited to https. Any error yields an empty string.
         */
        private const val HARVEST_JS =
            "(function(){try{var out=[];\ntry{performance.getEntriesByType('resource').forEach(function(e){out.push(e.name)})}catch(x){}\ntry{document.querySelectorAll('video,source,audio').forEach(function(v){var s=v.currentSrc||v.src;if(s&&s.indexOf('https:')==0)out.push(s)})}catch(x){}\nreturn out.slice(-400).join('\\n')}catch(e){return ''}})()"

        // Page hook that reports HLS/DASH/file media seen via fetch, XHR and media elements to the oviMedia listener.
        const val MEDIA_JS =
            "(function(){try{var K=Symbol.for('ovi.media');if(window[K])return;window[K]=1;\nvar L=window.oviMedia;if(!L||!L.postMessage)return;var sent={};\nfunction abs(u){try{return new URL(String(u),location.href).href}catch(e){return ''}}\nfunction send(kind,u,how){u=abs(u);if(!u||u.indexOf('https:')!==0||sent[u])return;sent[u]=1;\n try{L.postMessage(kind+'|'+how+'|'+String(location.href).slice(0,500)+'|'+u.slice(0,4000))}catch(e){}}\nfunction byType(ct,u,how){ct=String(ct||'').toLowerCase();\n if(ct.indexOf('mpegurl')>=0)send('HLS',u,how);else if(ct.indexOf('dash+xml')>=0)send('DASH',u,how);\n else if(ct.indexOf('video/')===0&&!/[.](ts|m4s)([?#]|\$)/i.test(String(u)))send('FILE',u,how)}\nfunction txt(t,u,how){if(typeof t==='string'&&t.slice(0,7)==='#EXTM3U')send('HLS',u,how)}\nvar SKIP=/javascript|css|image|font|html|json|xml|video|audio|mpegurl/i;\ntry{var of=window.fetch;if(of)window.fetch=function(){var a=arguments;var u=a[0]&&a[0].url?a[0].url:a[0];\n return of.apply(window,a).then(function(r){try{var ct=r.headers.get('content-type')||'';var ru=r.url||u;byType(ct,ru,'fetch');\n  var len=+(r.headers.get('content-length')||0);if(!SKIP.test(ct)&&len>0&&len<300000){r.clone().text().then(function(t){txt(t,ru,'fetch')}).catch(function(){})}}catch(e){}return r})}}catch(e){}\ntry{var XU=Symbol.for('ovi.xu');var XO=XMLHttpRequest.prototype.open,XS=XMLHttpRequest.prototype.send;\n XMLHttpRequest.prototype.open=function(m,u){try{this[XU]=u}catch(e){}return XO.apply(this,arguments)};\n XMLHttpRequest.prototype.send=function(){var x=this;try{x.addEventListener('load',function(){try{\n  var ct=x.getResponseHeader('content-type')||'';var u=x.responseURL||x[XU];byType(ct,u,'xhr');\n  if((x.responseType===''||x.responseType==='text')&&!SKIP.test(ct)){var t=x.responseText;if(t&&t.length<300000)txt(t,u,'xhr')}}catch(e){}})}catch(e){}\n  return XS.apply(this,arguments)}}catch(e){}\ndocument.addEventListener('loadstart',function(e){try{var t=e.target;var s=t&&(t.currentSrc||t.src);\n if(s&&String(s).indexOf('https:')===0)send('SRC',s,'src')}catch(x){}},true);\n}catch(e){}})();"

        /**
         * Media is muted on loadstart, and on play or volume change unless
         * navigator.userActivation reports an active gesture. A Symbol.for flag makes a second
         * injection into the same page a no-op.
         */
        const val MUTE_JS =
            "(function(){try{var K=Symbol.for('ovi.mute');if(window[K])return;window[K]=1;\nfunction isM(t){return t&&(t.tagName=='VIDEO'||t.tagName=='AUDIO')}\nfunction mute(t){try{t.muted=true}catch(x){}}\nfunction user(){try{return !!(navigator.userActivation&&navigator.userActivation.isActive)}catch(x){return false}}\ndocument.addEventListener('loadstart',function(e){if(isM(e.target))mute(e.target)},true);\ndocument.addEventListener('play',function(e){if(isM(e.target)&&!user())mute(e.target)},true);\ndocument.addEventListener('volumechange',function(e){var t=e.target;if(isM(t)&&!t.muted&&t.volume>0&&!user())mute(t)},true);\ntry{var op=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){if(!user())mute(this);return op.apply(this,arguments)}}catch(x){}\ntry{document.querySelectorAll('video,audio').forEach(mute)}catch(x){}}catch(e){}})();"
    }

    // Resolves every queued error of the prompted host, then shows the next queued prompt.
    fun answerSsl(allow: Boolean) {
        // With no prompt showing the call does nothing, so a late or repeated answer cannot
        // proceed or cancel handlers that are still queued.
        val prompt = sslPrompt.value ?: return
        val matching = sslQueue.filter { it.host == prompt.host }
        sslQueue.removeAll(matching.toSet())
        if (allow) {
            sslAllowed += prompt.host
            // Each handler is wrapped in runCatching, so one failing handler neither stops the
            // others from being answered nor keeps the prompt from advancing.
            matching.forEach { runCatching { it.handler.proceed() } }
            note("сертификат принят вручную: " + prompt.host)
        } else {
            sslDenied += prompt.host
            matching.forEach { runCatching { it.handler.cancel() } }
            note("сертификат отклонён: " + prompt.host)
        }
        // sslPrompt always mirrors the head of sslQueue, which means prompts appear in arrival
        // order. It becomes null once the queue is empty.
        sslPrompt.value = sslQueue.firstOrNull()?.let { SslPrompt(it.host, it.reason, it.page) }
    }

    private fun dropSsl() {
        // Every pending handler is cancelled before the queue is cleared, so no page is left
        // waiting on an unanswered error.
        sslQueue.forEach { runCatching { it.handler.cancel() } }
        sslQueue.clear()
        sslAllowed.clear()
        sslDenied.clear()
        sslPrompt.value = null
    }

    private fun dropSslForSite(site: String) {
        // Hosts are compared by BrowserSitePolicy.site, so every host that maps to the site is
        // dropped, including the host currently prompted. The prompt then moves to whatever is
        // left at the head of the queue.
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
     * Null when there are no tabs or cur is out of range.
     */
    internal fun getWeb(): WebView? = tabs.getOrNull(cur)?.w

    fun mediaContext(
        c: MediaCandidate? = null,
    ): DownloadCenter.MediaCtx {
        val w = getWeb()
        val pageUrl = w?.url
        // A null page URL is passed as an empty string. Any throwable becomes null cookies, so a
        // context is still returned.
        val cookies = try { CookieManager.getInstance().getCookie(pageUrl ?: "") } catch (e: Throwable) { null }
        // The referer prefers the candidate's own value and falls back to the current page URL.
        return DownloadCenter.MediaCtx(
            w?.settings?.userAgentString,
            c?.referer ?: pageUrl,
            cookies,
        )
    }
}
