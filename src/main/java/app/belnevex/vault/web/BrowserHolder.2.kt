package app.belnevex.vault.web

import android.content.Context
import android.content.MutableContextWrapper
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.webkit.WebViewFeature
import app.belnevex.vault.App
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Держит вкладки встроенного браузера и публикует состояние активной вкладки.
 */
class BrowserHolder(private val app: App) {

    companion object

    internal var blobJobs = 0

    /** Per-tab наблюдаемое состояние (вкладка, которую рисует WebView = [cur]). */
    val url = MutableStateFlow<String?>(null)
    val title = MutableStateFlow<String?>(null)
    val progress = MutableStateFlow(0)
    val canGoBack = MutableStateFlow(false)
    val canGoForward = MutableStateFlow(false)
    val isLoading = MutableStateFlow(false)
    private val userInteractionTick = MutableStateFlow(0L)
    private lateinit var siteRuleStore: BrowserSiteRules
    val siteRules = MutableStateFlow<Map<String, SiteLoginMode>>(emptyMap())
    private val siteCleanupPending = MutableStateFlow<Set<String>>(emptySet())
    private val sitePrivacyMessage = MutableStateFlow<String?>(null)
    private val siteCleanupFailures = MutableStateFlow<Set<String>>(emptySet())
    private lateinit var siteCleanup: BrowserSiteCleanup
    @Volatile
    private var siteCleanupSupportedForRequests = false
    val notice = MutableStateFlow<String?>(null)
    val modal = MutableStateFlow<ModalRules.ModalInfo?>(null)

    /** Мультитабовое состояние для UI: рядок заголовков, активный индекс, «живой» WebView. */
    val tabTitles = MutableStateFlow<List<String>>(emptyList())
    val currentTab = MutableStateFlow(0)
    val activeWeb = MutableStateFlow<WebView?>(null)

    // Журнал диагностики: не более 80 последних строк, подряд идущие повторы не добавляются.
    val log = MutableStateFlow<List<String>>(emptyList())

    val customView = MutableStateFlow<View?>(null)
    private var customCb: WebChromeClient.CustomViewCallback? = null
    // Нативный WebView, которому принадлежит активное fullscreen-видео.
    private var customOwner: WebView? = null

    // --- Мультитаб: список вкладок и активный индекс. ---
    private val tabs = ArrayList<Tab>()
    private var cur = 0

    /** Активная вкладка = источник, который рисует WebView и чьё состояние публикует фасад. */
    internal val web: WebView get() = tabs[cur].w

    /** True while the active tab is a blank start page (no URL navigation yet). */
    fun currentIsBlank(): Boolean = tabs.getOrNull(cur)?.url == null

    /** Finds the tab that owns the given WebView. */
    internal fun tabOf(wv: WebView): Tab? = tabs.firstOrNull { it.w === wv }

    private fun setBase(c: Context) {
        for (tab in tabs) tab.ctx.setBaseContext(c)
    }

    internal class Tab(val w: WebView, val ctx: MutableContextWrapper) {
        var url: String? = null
        var title: String? = null
        var loadProgress: Int = 0
        var loading: Boolean = false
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
        tabs.getOrNull(cur)?.let { t ->
            url.value = t.url; title.value = t.title
            canGoBack.value = t.w.canGoBack(); canGoForward.value = t.w.canGoForward()
            isLoading.value = t.loading; progress.value = t.loadProgress
        } ?: run {
            url.value = null; title.value = null; canGoBack.value = false
            canGoForward.value = false; isLoading.value = false; progress.value = 100
        }
        // A modal shown for the previous tab is dropped on every switch.
        modal.value = null
        publishTabs()
    }

    private fun note(line: String) {
        log.update { if (it.lastOrNull() == line) it else (it + line).takeLast(80) }
    }

    /** Прячет текущее fullscreen-видео и отпускает его callback. */
    fun hideCustom() {
        // The callback is taken and the fields are cleared before it is invoked. A nested
        // hideCustom call then finds nothing to release, and an exception from the callback is
        // swallowed.
        val cb = customCb
        customView.value = null; customCb = null; customOwner = null
        runCatching { cb?.onCustomViewHidden() }
    }

    fun currentWeb(): WebView = web

    fun userInteracted() {
        userInteractionTick.value = userInteractionTick.value + 1L
    }

    /** Проверяет поддержку точечной очистки и запоминает результат для проверки запросов. */
    fun supportsSiteCleanup(): Boolean {
        // A failing feature check counts as unsupported. The result is cached for
        // blockedSiteReason, which runs without re-checking.
        val supported = runCatching {
            WebViewFeature.isFeatureSupported("DELETE_BROWSING_DATA")
        }.getOrDefault(false)
        siteCleanupSupportedForRequests = supported
        return supported
    }

    fun remembersLogins(): Boolean = app.settings.rememberLogins

    fun setSiteLoginMode(input: String, mode: SiteLoginMode): Boolean {
        val site = BrowserSitePolicy.site(input) ?: return false
        // KEEP needs logins to be remembered globally, and FORGET needs targeted cleanup.
        if (mode == SiteLoginMode.KEEP && !app.settings.rememberLogins) return false
        if (mode == SiteLoginMode.FORGET && !supportsSiteCleanup()) return false
        val rules = siteRules.value.toMutableMap()
        if (mode == SiteLoginMode.DEFAULT) rules.remove(site) else rules[site] = mode
        // The rules are persisted before they are published, so the in-memory map never holds an
        // unsaved rule.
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
        // While a page download is still being read, cleanup is refused. The done callback still
        // fires, with FAILED and a possibly null site.
        if (blobJobs > 0) {
            sitePrivacyMessage.value =
                "Дождись завершения чтения загрузки со страницы, затем повтори очистку сайта"
            done(SiteCleanupResult(site, null, SiteCleanupStatus.FAILED))
            return
        }
        // Tabs are closed only when the site resolves, targeted cleanup is supported and no
        // cleanup for it is already running. The clear call below runs in every case and reports
        // its own result.
        if (site != null && supportsSiteCleanup() && !siteCleanup.isPending(site)) {
            dropSslForSite(site)
            val closing = tabs.filter { BrowserSitePolicy.navigationSite(it.url) == site }
            val front = web
            // The base context is captured before any removal because the active tab may be among
            // those being closed.
            val base: Context = tabs.getOrNull(cur)?.ctx?.baseContext ?: app
            for (tab in closing) {
                tabs.remove(tab)
                runCatching { (tab.w.parent as? ViewGroup)?.removeView(tab.w) }
                runCatching { tab.w.stopLoading() }
                runCatching { tab.w.destroy() }
            }
            if (closing.isNotEmpty()) {
                if (tabs.isEmpty()) {
                    // A replacement tab keeps the base context of the tab that was active, so the
                    // browser never ends up with zero tabs.
                    tabs.add(create().also { it.ctx.setBaseContext(base) })
                }
                // Re-find the previously active tab by WebView identity, since removals shift
                // indices. If that tab was closed, the old index is clamped. For example, with
                // three tabs, cur = 2, and tabs 1 and 2 closed, one tab remains and cur becomes 0.
                val i = tabs.indexOfFirst { it.w === front }
                cur = if (i < 0) cur.coerceIn(0, tabs.lastIndex) else i
                syncFlows()
                persistAsync()
            }
        }
        siteCleanup.clear(input) { result ->
            reportSiteCleanup(result)
            loadCurrentPending()
            done(result)
        }
    }

    private fun reportSiteCleanup(result: SiteCleanupResult) {
        result.site?.let { site ->
            siteCleanupFailures.update {
                // A completed cleanup clears the site's failure mark and any other status sets it.
                // A marked site is blocked with the FAILED reason.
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
        // Only unsuccessful results are also raised as a notice.
        if (result.status != SiteCleanupStatus.COMPLETE) notice.value = sitePrivacyMessage.value
    }

    private fun forgetSiteLogins() {
        // Each site is cleared separately and reports its own result.
        for (site in BrowserSitePolicy.sitesToForget(app.settings.rememberLogins, siteRules.value)) {
            siteCleanup.clear(site) { result ->
                reportSiteCleanup(result)
                loadCurrentPending()
            }
        }
    }

    /** Текст причины, по которой адрес сейчас нельзя открыть, или null, если можно. */
    private fun blockedSiteReason(u: String): String? {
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
}
