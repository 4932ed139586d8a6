package app.belnevex.vault.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import app.belnevex.vault.App
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.resume

class BrowserHolder(private val app: App) {

    private val tabs = ArrayList<Tab>()
    private var cur = 0
    private var modalJob: Job? = null

    /** Перепроверить окно на странице через заданные задержки. */
    private fun scheduleModalCheck(w: WebView, vararg delaysMs: Long) {
        // Only the latest schedule runs, so checks from an earlier page cannot overlap it.
        modalJob?.cancel()
        modalJob = mainScope.launch {
            var done = 0L
            for (d in delaysMs) {
                // Delays are offsets from launch, not gaps between checks. For example, 300, 1000
                // and 3000 ms wait 300, then 700, then 2000 ms. A value not above the previous one
                // runs at once.
                if (d > done) delay(d - done)
                done = d
                refreshModal(w)
            }
        }
    }

    internal suspend fun refreshModal(w: WebView) {
        if (w !== getWeb()) return                      // вкладка уже не текущая
        val token = BrowserPageToken(w, w.url)
        val raw = evalOn(w, ModalRules.detectJs())
        val info = ModalRules.parse(raw)
        // Each evalOn suspends, so the tab and URL are checked again after every script before any
        // state is written.
        if (!token.isCurrent(getWeb()) { it.url }) return  // пока считали, пользователь ушёл
        if (info != null && info.blocking) {
            // Для нового окна счётчик проверок начинается заново
            if (info.signature != probedSig) {
                probedSig = info.signature
                probeCount = 0
            }
            val count = probeCount
            // Each distinct window signature is probed at most twice. Repair still runs on every
            // pass.
            if (count < 2) {
                probeCount = count + 1
                val shown = evalOn(w, ModalRules.probeJs())
                if (shown.isNotEmpty()) note("окно, отображение: $shown")
                if (!token.isCurrent(getWeb()) { it.url }) return
            }
            val repaired = evalOn(w, ModalRules.repairRenderingJs())
            if (repaired.startsWith("done")) {
                note("окно: исправлено отображение (" + repaired.substringAfter("done:", "") + ")")
                w.invalidate()
                val after = evalOn(w, ModalRules.probeJs())
                if (after.isNotEmpty()) note("окно после исправления: $after")
            }
            if (!token.isCurrent(getWeb()) { it.url }) return
        }
        val previous = modal.value
        // The flow and the log change only when the signature changes, so repeated checks of the
        // same window stay silent.
        if (info?.signature != previous?.signature) {
            modal.value = info
            if (info != null) note("окно на странице: ${info.describe()}")
            else if (previous != null) note("окно на странице закрылось")
        }
    }

    private val media = MutableStateFlow<List<MediaCandidate>>(emptyList())

    private val log = MutableStateFlow<List<String>>(emptyList())

    /** Режимы входа по сайтам; сайты без записи получают DEFAULT. */
    private val siteRules = MutableStateFlow<Map<String, SiteLoginMode>>(emptyMap())
    /** Применяет режим входа к WebView вкладки: то, на что это влияет у нас,
     *  — только предложение сохранить пароль и автозаполнение. */
    fun applyLoginMode() {
        for (tab in tabs) {
            // An unparsable URL or a site without a rule falls back to DEFAULT.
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

    private val modal = MutableStateFlow<ModalRules.ModalInfo?>(null)

    private var probeCount = 0
    private var probedSig: String? = null

    private val unresponsive = MutableStateFlow(false)
    private val notice = MutableStateFlow<String?>(null)

    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Приостановить страницы вкладок. */
    private val parkTimeout = Runnable {
        parked = true
        for (tab in tabs) tab.w.onPause()
    }
    private var destroyWhenIdle = false

    private var parked = false
    internal var stuckRenderer: WebViewRenderProcess? = null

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
        // Take a snapshot first, so the list is already empty and cur is reset before any view is
        // torn down.
        val old = tabs.toList()
        tabs.clear()
        cur = 0
        for (tab in old) {
            // Each step is wrapped on its own, so one failing view does not stop the others from
            // being destroyed. Detaching comes before destroy.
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
        // True only if both the data clear and the tab forgetting succeeded. The reset itself
        // always happens.
        return cleared && forgot
    }

    fun applyUserAgent() { tabs.forEach { applyUa(it.w) } }

    private fun applyUa(w: WebView) {
        // В режиме Chrome из UA убираются признаки WebView: "; wv" и " Version/x.y"
        val defaultUa = WebSettings.getDefaultUserAgent(app)
        w.settings.userAgentString = if (app.settings.chromeMode)
            // "; wv" is removed first, then the Version token, for example " Version/4.0".
            Regex(" Version/\\d+\\.\\d+").replace(defaultUa.replace("; wv", ""), "")
        else defaultUa
        note("User-Agent: " + if (app.settings.chromeMode) "режим Chrome" else "стандартный")
    }

    suspend fun currentUrl(): String? = withContext(Dispatchers.Main) { getWeb()?.url }
    /**
     * Unlike evalOn, this has no timeout and fails with IOException when no page is open.
     */
    suspend fun eval(js: String): String = withContext(Dispatchers.Main) {
        val view = getWeb() ?: throw IOException("Браузер закрыт")
        suspendCancellableCoroutine<String> { cont ->
            view.evaluateJavascript(js) { cont.resume(it) }
        }
    }

    private suspend fun evalOn(w: WebView, js: String): String = withContext(Dispatchers.Main) {
        // Вкладку уже закрыли — считать нечего.
        if (tabOf(w) == null) return@withContext ""
        // Зависший рендерер не ждём дольше двух секунд.
        withTimeoutOrNull(2_000) {
            suspendCancellableCoroutine<String> { cont ->
                w.evaluateJavascript(js) { cont.resume(it) }
            }
        } ?: ""
    }

    companion object

}
