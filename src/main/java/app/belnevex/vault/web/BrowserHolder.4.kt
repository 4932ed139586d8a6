package app.belnevex.vault.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import app.belnevex.vault.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/** Живой WebView вне жизненного цикла экрана браузера. */
class BrowserHolder(private val app: App) {
    companion object

    private class SavedTab(val url: String, val title: String?)

    private val tabs = ArrayList<Tab>()
    private var saved: List<SavedTab> = emptyList()
    private var cur = 0
    private var used = false
    private var screenOpen = false
    // экран был открыт при блокировке — открыть его снова после разблокировки
    @Volatile private var reopenOnUnlock = false
    private var savedCur = 0
    /** Видимая вкладка. */
    val activeWeb = MutableStateFlow<WebView?>(null)
    val log = MutableStateFlow<List<String>>(emptyList())
    /** адрес/заголовок/прогресс видимой вкладки */
    val url = MutableStateFlow<String?>(null)
    val title = MutableStateFlow<String?>(null)
    val progress = MutableStateFlow(0)
    val canGoBack = MutableStateFlow(false)
    val canGoForward = MutableStateFlow(false)
    val isLoading = MutableStateFlow(false)
    /** режим запоминания входа для каждого сайта */
    val siteRules = MutableStateFlow<Map<String, SiteLoginMode>>(emptyMap())
    private var initialSiteCleanupStarted = false
    /** короткое уведомление пользователю (например, о лимите вкладок) */
    val notice = MutableStateFlow("")
    /** активное модальное окно страницы или null */
    val modal = MutableStateFlow<ModalRules.ModalInfo?>(null)
    private var modalJob: Job? = null
    // заголовки вкладок
    val tabTitles = MutableStateFlow<List<String>>(emptyList())
    val currentTab = MutableStateFlow(0)
    // страницы усыплены в памяти после блокировки (park)
    private var parked = false
    private var timersPaused = false
    internal var blobJobs = 0
    /** destroy() отложен, пока идут blob-задачи. */
    internal var destroyWhenIdle = false
    private val snapshotWrites = BrowserSnapshotWrites()
    private val mainHandler = Handler(Looper.getMainLooper())
    // усыплённые страницы не держим в памяти дольше таймаута
    private val parkTimeout = Runnable { dropParked() }

    fun forgetTabs(): Boolean {
        saved = emptyList()
        savedCur = 0
        reopenOnUnlock = false
        var ok = true
        snapshotWrites.clear {
            for (f in listOf(tabsFile, File(app.filesDir, "tabs.tmp"))) {
                // Returns false if any file still exists after delete or the check threw.
                if (!runCatching { !f.exists() || f.delete() }.getOrDefault(false)) ok = false
            }
        }
        return ok
    }

    /** Сохранение вкладок выключено — стираем файл вкладок, иначе сохраняем открытые. */
    fun onSaveTabsChanged() {
        if (!app.settings.saveTabs) snapshotWrites.clear { runCatching { tabsFile.delete() } }
        else persistAsync()
    }

    /** Вкладка для окна, открытого страницей opener. */
    private fun openPopupTab(c: Context, opener: WebView): Tab? {
        if (tabs.size >= 8) { notice.value = "Максимум вкладок: 8"; return null }
        // The opener is recorded so closing the popup can return to it.
        val t = create(); t.url = "about:blank"; t.opener = opener; tabs.add(t); cur = tabs.size - 1
        t.ctx.baseContext = c; syncFlows(); return t
    }

    /** закрыть вкладку по её WebView и вернуться к вкладке opener-а, если она есть. */
    private fun closeByView(w: WebView, c: Context) {
        val i = tabs.indexOfFirst { it.w === w }; if (i < 0) return
        val wasCur = i == cur
        val opener = tabs[i].opener
        closeTab(i, c)
        // This looks up the opener in the list after removal, so the index is already shifted. A
        // null or closed opener gives -1 and falls back to the previous tab.
        val closedOpener = tabs.indexOfFirst { it.w === opener }
        if (wasCur) {
            // With i == 0 and no opener, closeTab has already picked the new current tab.
            if (closedOpener >= 0) switchTo(closedOpener, c)
            else if (i > 0) switchTo(i - 1, c)
        }
    }

    /** Новая пустая вкладка; не больше 8. */
    fun newTab(c: Context): WebView? {
        if (tabs.size >= 8) { notice.value = "Максимум вкладок: 8"; return null }
        val t = create(); tabs.add(t); cur = tabs.size - 1
        t.ctx.baseContext = c; syncFlows(); return t.w
    }

    fun switchTo(i: Int, c: Context): WebView? {
        // An out-of-range index leaves the current tab unchanged.
        if (i < 0 || i >= tabs.size) return web
        cur = i
        val t = tabs[i]
        (t.w.parent as? ViewGroup)?.removeView(t.w)
        t.ctx.baseContext = c
        // отложенный адрес вкладки грузится только при переключении на неё
        loadPending(t)
        syncFlows(); return t.w
    }

    fun closeTab(i: Int, c: Context): WebView? {
        if (i < 0 || i >= tabs.size) return web
        val t = tabs.removeAt(i)
        (t.w.parent as? ViewGroup)?.removeView(t.w)
        // A failure while tearing down one view does not stop the tab from being removed.
        runCatching { t.w.loadUrl("about:blank"); t.w.clearHistory(); t.w.destroy() }
        // The list is never left empty, so the clamp below and tabs[cur] stay valid.
        if (tabs.isEmpty()) tabs.add(create())
        // A tab before the current one shifts the index down by one. Closing the current tab
        // leaves the index on the next tab. With 3 tabs, cur = 2 and tab 2 closed, cur is clamped
        // from 2 to 1.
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
        unpark()
        // Site logins are forgotten on the first obtain only, once per holder.
        if (!initialSiteCleanupStarted) {
            initialSiteCleanupStarted = true
            forgetSiteLogins()
        }
        if (tabs.isEmpty()) {
            // The snapshot file is read only when nothing is held in memory.
            if (saved.isEmpty()) loadSnapshot()
            if (saved.isNotEmpty()) {
                saved.forEach { t -> create().also {
                    it.url = t.url; it.title = t.title
                    // Restored tabs load lazily through pendingUrl. Only the current one is loaded
                    // now.
                    it.pendingUrl = t.url; tabs.add(it)
                } }
                // A stale saved index is clamped into the restored range.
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
        // Obtaining a view cancels any destroy that was deferred for blob jobs.
        used = true; destroyWhenIdle = false
        return w
    }

    /**
     * pauseTimers/resumeTimers act on every WebView at once, so any tab's view will do. The flag
     * is reset before resuming, so timers resume only once per pause.
     */
    private fun resumeTimersOnce() { if (timersPaused.also { timersPaused = false }) tabs.firstOrNull()?.w?.run { runCatching { resumeTimers() } } }

    /** Усыпить страницы в памяти: остановить медиа, поставить WebView на паузу и запустить таймаут. */
    private fun park() {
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
        // 600000 ms is 10 minutes, which matches the log message below.
        mainHandler.postDelayed(parkTimeout, 600000L)
        note("приложение заблокировано: страницы сохранены в памяти до 10 минут")
    }

    fun wake() {
        if (parked) note("страницы разбужены при показе браузера")
        unpark()
        resumeTimersOnce()
    }

    private fun unpark() {
        if (!parked) return
        parked = false
        mainHandler.removeCallbacks(parkTimeout)
        resumeTimersOnce()
        for (t in tabs) runCatching { t.w.onResume() }
    }

    fun dropParked() {
        if (!parked) return
        parked = false
        mainHandler.removeCallbacks(parkTimeout)
        resumeTimersOnce()
        // The pages are gone, so the screen is not reopened on unlock.
        reopenOnUnlock = false
        // A running blob job keeps the views alive. destroyWhenIdle marks the destroy as pending.
        if (blobJobs == 0) destroy() else destroyWhenIdle = true
    }

    fun detach() {
        screenOpen = false
        // Parked pages stay in memory, so the screen going away does not destroy them.
        if (parked) return
        saveTabs()
        val w = web ?: return
        (w.parent as? ViewGroup)?.removeView(w)
        setBase(app)
        if (blobJobs == 0) destroy() else destroyWhenIdle = true
    }

    fun onLock() {
        if (!used) return
        if (screenOpen) reopenOnUnlock = true
        saveTabs()
        // Tabs are still saved, but already parked pages are left as they are.
        if (parked) return
        val toForget = BrowserSitePolicy.sitesToForget(app.settings.rememberLogins, siteRules.value)
        // страницы можно оставить в памяти, только если ни один сайт не нужно разлогинить
        if (screenOpen && app.settings.keepPagesOnLock && tabs.isNotEmpty() && toForget.isEmpty()) {
            park()
            return
        }
        val w = web
        // Even without a view, stored data and site logins are still cleared.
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
        // Every non-null page counts as one running job. Null means no view and no count.
        blobJobs++
        BlobPage(view, view.url)
    }

    internal fun destroy() {
        hideCustom()
        modalJob?.cancel()
        modal.value = null
        dropSsl()
        // The copy keeps the views reachable after tabs.clear(), so they can still be destroyed.
        // clearData runs while tabs still holds them.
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
        val steps = ArrayList<() -> Unit>()
        for (t in tabs.toList()) {
            steps.add { t.w.clearCache(true) }
            steps.add { t.w.clearHistory() }
            steps.add { t.w.clearFormData() }
        }
        // Storage and cookies are wiped only when logins are not remembered or forceCookies is
        // set.
        if (forceCookies || !app.settings.rememberLogins) {
            steps.add { WebStorage.getInstance().deleteAllData() }
            steps.add { CookieManager.getInstance().removeAllCookies(null) }
            steps.add { CookieManager.getInstance().flush() }
        }
        return runBrowserCleanup(steps)
    }
}
