package app.belnevex.vault.web

import android.net.Uri
import android.os.Build
import android.webkit.WebView
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Заново ищет модальное окно на странице и сообщает, если окон нет. */
fun checkModalNow() {
    val w = web ?: return
    mainScope.launch {
        probeCount = 0
        refreshModal(w)
        if (modal.value == null) note("окон на странице не найдено")
    }
}

/** Уводит с зависшей страницы: назад по истории, а если некуда — закрывает зависший рендерер. */
fun escapeStuck(): Boolean {
    if (!unresponsive.value) return false
    val w = web ?: return false
    val renderer = stuckRenderer
    if (w.canGoBack()) {
        note("назад с зависшей страницы")
        w.goBack()
        mainScope.launch {
            // После возврата снимаем признак зависания, если страница и рендерер не сменились.
            if (web === w && stuckRenderer === renderer) unresponsive.value = false
        }
    } else if (Build.VERSION.SDK_INT >= 29) {
        note("зависшая страница закрыта")
        runCatching { renderer?.terminate() }
        unresponsive.value = false
    }
    return true
}

/** Пытается закрыть блокирующее модальное окно шагами из ModalRules; окно считается закрытым, когда его сигнатура сменилась. */
suspend fun closeModal(): Boolean {
    val w = web ?: return false
    val page = BrowserPageToken(w, w.url)
    if (unresponsive.value) return false
    var result: String = evalOn(w, ModalRules.detectJs())
    val first = ModalRules.parse(result)
    // Each evaluation is async; if the WebView or its URL changed meanwhile, the result belongs to
    // another page.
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
            // Gives the page 400 ms to react before the modal is detected again.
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
    val w = web ?: return
    mainScope.launch {
        evalOn(
            w,
            "(function(){try{var a=document.activeElement;\n" +
                "while(a&&a.shadowRoot&&a.shadowRoot.activeElement)a=a.shadowRoot.activeElement;\n" +
                "if(a&&a!==document.body&&a!==document.documentElement&&a.scrollIntoView){" +
                "a.scrollIntoView({block:'center',inline:'nearest'});return 'ok'}" +
                "}catch(e){}return ''})()"
        )
    }
}

private fun addMedia(
    u: String,
    k: MediaRules.Kind,
    referer: String? = null,
    how: String = "запрос"
) {
    var firstForMovie = false
    while (true) {
        val previous = media.value
        val next = if (previous.any { it.url == u }) {
            previous
        } else {
            // True only when no stored candidate shares MediaRules.key with this URL, so only the
            // first link per movie is logged.
            firstForMovie = previous.none { MediaRules.key(it.url) == MediaRules.key(u) }
            MediaRules.merge(
                previous,
                MediaCandidate(u, k, referer, how),
                { it.url },
                { it.kind }
            )
        }
        // Retries until the swap lands on an unchanged list, so a candidate added concurrently is
        // never lost; an already-known URL leaves the list as it is.
        if (media.compareAndSet(previous, next)) break
    }
    // A plain FILE seen through an ordinary request is stored but not logged.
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
    // Ignores messages from a WebView that has since been replaced, null messages and anything
    // over 5000 characters.
    if (view !== web || msg == null || msg.length > 5000) return
    val p = msg.split('|', limit = 4)
    if (p.size < 4) return
    val u = p[3].trim()
    if (!u.startsWith("https://", ignoreCase = true)) return
    val host = runCatching { Uri.parse(u).host }.getOrNull()
    if (MediaRules.isBlockedHost(host) || AdBlocker.isBlocked(host)) return
    // An unknown kind falls back to classifying the URL, then to FILE.
    val kind = when (p[0]) { "HLS" -> MediaRules.Kind.HLS; "DASH" -> MediaRules.Kind.DASH; "FILE" -> MediaRules.Kind.FILE; else -> MediaRules.classify(u) ?: MediaRules.Kind.FILE }
    val origin = p[1]
    val whereFrom = when (origin) {
        "src" -> "видео на странице"
        "xhr", "fetch" -> "ответ плеера"
        else -> origin.take(20)
    }
    // A non-https referer becomes null.
    val referer = p[2].takeIf { it.startsWith("https://", ignoreCase = true) }
    addMedia(u, kind, referer, whereFrom)
}

private val listenerSupported: Boolean by lazy {
    WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
}
