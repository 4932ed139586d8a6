package app.belnevex.vault.web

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
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import app.belnevex.vault.App
import app.belnevex.vault.download.DownloadRequest
import java.io.ByteArrayInputStream

// Members declared in the rest of BrowserHolder that this code uses:
//   val web: WebView
//   val unresponsive: MutableStateFlow<Boolean>
//   val notice: MutableStateFlow<String>
//   val progress: MutableStateFlow<Int>
//   val isLoading: MutableStateFlow<Boolean>
//   val customView: MutableStateFlow<View?>
//   val media
//   val modal
//   val title
//   val sslPrompt
//   fun tabOf(v: WebView): Tab?
//   fun note(line: String)
//   fun userInteracted()
//   fun page(view: WebView, u: String?, t: String?, finished: Boolean)
//   fun navigationAllowed(url: String?): Boolean
//   fun scheduleModalCheck(view: WebView, vararg delays: Long)
//   fun addMedia(url: String, kind: MediaRules.Kind, referer: String?, source: String)
//   fun applyMute(tab: Tab)
//   fun applyUa(view: WebView)
//   fun attachMediaWatch(view: WebView)
//   fun blockedSiteResponse(request: WebResourceRequest): WebResourceResponse?
//   fun closeByView(window: WebView, context: Context)
//   fun closeTab(index: Int, context: Context)
//   fun hideCustom()
//   fun hookServiceWorkers()
//   fun muteFallback(view: WebView)
//   fun openPopupTab(context: Context, view: WebView): Tab?
//   fun publishTabs()
//   fun supportsSiteCleanup()
//   class Tab
class BrowserHolder(private val app: App) {

    private var customCb: WebChromeClient.CustomViewCallback? = null
    private var customOwner: WebView? = null
    private var lastTouch: Long = 0L
    private var stuckRenderer: WebViewRenderProcess? = null
    private val sslQueue = ArrayList<SslWait>()
    private val sslAllowed = HashSet<String>()
    private val sslDenied = HashSet<String>()
    private val tabs = ArrayList<Tab>()

    companion object

    class SslPrompt(val host: String, val reason: String, val page: Boolean)

    private class SslWait(val host: String, val reason: String, val page: Boolean, val handler: SslErrorHandler)

    /**
     * Создаёт WebView новой вкладки и подключает к нему клиентов и слушателей.
     */
    private fun create(): Tab {
        supportsSiteCleanup()
        /**
         * The tab keeps this wrapper, and later callbacks read its baseContext as the owner
         * context, falling back to app when the view's context is something else.
         */
        val ctx = MutableContextWrapper(app)
        @Suppress("SetJavaScriptEnabled")
        val w = WebView(ctx)
        w.importantForAutofill = if (app.settings.rememberLogins)
            View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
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
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (v === web) userInteracted()
                    if (!v.hasFocus()) v.requestFocus()
                }
                MotionEvent.ACTION_UP -> if (v === web) {
                    userInteracted()
                    // Modal checks run 0.5, 1 and 2 seconds after the finger lifts.
                    scheduleModalCheck(w, 500L, 1_000L, 2_000L)
                }
            }
            // Returning false leaves the touch to the WebView, so scrolling and page clicks still
            // work.
            false
        }
        w.setOnKeyListener { v, _, e ->
            if (v === web && e.action == KeyEvent.ACTION_DOWN) userInteracted()
            false
        }
        if (Build.VERSION.SDK_INT >= 29) w.webViewRenderProcessClient = object : WebViewRenderProcessClient() {
            override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                if (view !== web) return
                // This logs only on the change from responsive to unresponsive, so repeated
                // callbacks add no extra lines.
                if (!unresponsive.value) note("страница не отвечает")
                unresponsive.value = true
                // The renderer is held until it responds again, then cleared.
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
                // An unknown view has its navigation cancelled.
                tabOf(view) ?: return true
                // Only a main-frame navigation is checked against navigationAllowed. Anything it
                // rejects is cancelled before the HTTPS rules run.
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

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                blockedSiteResponse(request)?.let { return it }
                if (app.settings.adBlock && AdBlocker.isBlocked(request.url.host)) {
                    note("реклама заблокирована: " + request.url.host)
                    // The empty body ends the blocked request without going to the network.
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                // Медиа собираем только из активной вкладки.
                if (view === web) {
                    val url = request.url.toString()
                    // Header names are matched ignoring case.
                    val range = request.requestHeaders?.entries
                        ?.firstOrNull { it.key.equals("Range", true) }?.value
                    val ref = request.requestHeaders?.entries
                        ?.firstOrNull { it.key.equals("Referer", true) }?.value
                    // Ad hosts never add media, even when ad blocking is off.
                    if (!AdBlocker.isBlocked(request.url.host))
                        MediaRules.classify(url, range)?.let { addMedia(url, it, ref, "запрос") }
                }
                return null
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                val owner = tabOf(view) ?: return
                // A disallowed page is stopped and replaced with about:blank. Loading state is
                // reset first so the tab does not stay marked as loading.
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
                    val host = android.net.Uri.parse(url ?: "").host
                    // The count is the number of ";"-separated pieces, so "a=1; b=2" gives 2 and a
                    // null cookie gives 0.
                    val cookies = CookieManager.getInstance().getCookie(url ?: "")?.split(";")?.size ?: 0
                    note("страница загружена: $host, cookies: $cookies")
                }
            }

            override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                val owner = tabOf(v) ?: return
                // Sub-frame and resource errors leave the loading state alone.
                if (!request.isForMainFrame) return
                owner.loading = false
                if (v === web) isLoading.value = false
                note("ошибка страницы: ${error.description} (${request.url.host})")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                tabOf(view) ?: return
                // For sub-resources, only 5xx statuses are logged.
                if (request.isForMainFrame || errorResponse.statusCode >= 500)
                    note("HTTP ${errorResponse.statusCode}: ${request.url.host}")
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every SslErrorHandler must be resolved with proceed or cancel. With no owning
                // tab, the load is cancelled.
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
                val pageHost = view.url?.let { runCatching { Uri.parse(it).host }.getOrNull() }
                // A certificate error counts as the page itself when the view has no URL yet, is
                // blank, or has the same host.
                val page = view.url == null || view.url == "about:blank" || pageHost == host
                // Remembered decisions come first, so an allowed or denied host is still resolved
                // after the queue reaches 30.
                when {
                    host in sslAllowed -> handler.proceed()
                    // Уже отказанный хост не спрашиваем заново.
                    host in sslDenied -> handler.cancel()
                    // At most 30 handlers wait for an answer. Past that, new errors are cancelled
                    // without a prompt.
                    sslQueue.size >= 30 -> handler.cancel()
                    // Ошибка подресурса с другого хоста отклоняется без вопроса.
                    !page -> {
                        // Once a host is denied here, later errors from it are cancelled by the
                        // sslDenied branch, even for the page itself.
                        sslDenied += host
                        note("ошибка сертификата: $host, $reason (часть страницы, не загружена)")
                        handler.cancel()
                    }
                    else -> {
                        note("ошибка сертификата: $host, $reason")
                        sslQueue += SslWait(host, reason, page, handler)
                        // Only one prompt is shown at a time. Later waits stay in sslQueue behind
                        // it.
                        if (sslPrompt.value == null) sslPrompt.value = SslPrompt(host, reason, page)
                    }
                }
            }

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
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed with the renderer.
                return true
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                page(view, url, null, false)
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Returning false keeps WebView's default console handling.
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

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                tabOf(view) ?: return false
                // касание за последние 5 секунд тоже считается жестом пользователя
                val fresh = SystemClock.elapsedRealtime() - lastTouch < 5_000L
                // A null resultMsg gives nothing to attach a new WebView to, so it is treated as
                // blocked.
                if ((!isUserGesture && !fresh) || resultMsg == null) {
                    note("окно сайта заблокировано (без нажатия)")
                    notice.value = "Всплывающее окно без нажатия заблокировано"
                    return false
                }
                val owner = (view.context as? MutableContextWrapper)?.baseContext ?: app
                note("окно сайта открыто как вкладка")
                val tab = openPopupTab(owner, view) ?: return false
                // The new tab's WebView must be placed in the transport before sendToTarget.
                // Returning true tells WebView the window was created.
                val t = resultMsg.obj as WebView.WebViewTransport
                t.webView = tab.w
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) {
                val owner = (window.context as? MutableContextWrapper)?.baseContext ?: app
                // Closing is posted so the WebView is not torn down while it is still inside its
                // own callback.
                Handler(Looper.getMainLooper()).post { closeByView(window, owner) }
            }

            // Полноэкранный режим показываем только для активной вкладки.
            override fun onShowCustomView(v: View, cb: CustomViewCallback) {
                if (w !== web) {
                    // Calling onCustomViewHidden makes the inactive tab's WebView leave
                    // fullscreen.
                    runCatching { cb.onCustomViewHidden() }
                    return
                }
                // Any earlier fullscreen view is released before this callback replaces customCb.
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
        w.setDownloadListener { url, ua, disposition, mime, length ->
            tabOf(w) ?: return@setDownloadListener
            // Загрузку принимаем только вскоре после касания.
            val age = SystemClock.elapsedRealtime() - lastTouch
            // Example: a touch at 1_000 ms and a download at 17_000 ms gives an age of 16_000,
            // which is over 15_000, so the download is rejected. lastTouch starts at 0, so before
            // any touch the age equals the time since boot.
            if (age > 15_000L) {
                notice.value = "Загрузка без нажатия отклонена"
            } else {
                // The page cookies go with the request. If reading them fails, the cookie is null.
                val cookie = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
                app.downloads.start(DownloadRequest(url, ua, disposition, mime, length,
                    w.url, cookie))
            }
        }
        hookServiceWorkers()
        attachMediaWatch(w)
        /**
         * The mute setting is applied before the tab is returned.
         */
        return Tab(w, ctx).also { applyMute(it) }
    }

}
