package app.belnevex.vault.web

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.belnevex.vault.App
import kotlinx.coroutines.flow.MutableStateFlow

class BrowserHolder(private val app: App) {

    private val tabs = ArrayList<Tab>()

    private val media = MutableStateFlow<List<MediaCandidate>>(emptyList())

    private val docStartSupported by lazy {
        // A check that throws counts as unsupported.
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }
            .getOrDefault(false)
    }
    private val listenerSupported by lazy {
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }
            .getOrDefault(false)
    }

    private fun attachMediaWatch(w: WebView) {
        // Both features are needed. MEDIA_WATCH_JS returns at once when window.oviMedia is
        // missing, so the script does nothing without this listener.
        if (!docStartSupported || !listenerSupported) return
        runCatching {
            WebViewCompat.addWebMessageListener(w, "oviMedia", setOf("*")) { wv, msg, _, _, _ ->
                onMediaMessage(wv, msg.data)
            }
            WebViewCompat.addDocumentStartJavaScript(w, MEDIA_WATCH_JS, setOf("*"))
        }.onFailure { note("поиск видео по ответам недоступен: ${it.message?.take(60)}") }
    }

    // Service Worker могут сами дёргать медиа-сегменты в обход страничного fetch. Если
    // WebView поддерживает SHOULD_INTERCEPT — ловим их и здесь тоже.
    private var swHooked = false
    private fun hookServiceWorkers() {
        if (swHooked) return
        // The flag is set before any check or registration, so a failed or unsupported
        // registration is never retried. The service worker client is process-wide, so one
        // registration serves every tab.
        swHooked = true
        runCatching {
            // runCatching is inline, so this return exits hookServiceWorkers itself; swHooked is
            // already true, so an unsupported feature is never checked again.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) return
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    blockedSiteResponse(request)?.let { return it }
                    if (app.settings.adBlock && AdBlocker.isBlocked(request.url.host))
                        // An empty body answers locally, so the blocked host is never contacted.
                        return WebResourceResponse("text/plain", "utf-8", java.io.ByteArrayInputStream(ByteArray(0)))
                    val u = request.url.toString()
                    // The header name is matched case-insensitively. Its value goes to classify
                    // along with the URL.
                    val rng = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Range", true) }?.value
                    if (web != null && !AdBlocker.isBlocked(request.url.host))
                        MediaRules.classify(u, rng)?.let { addMedia(u, it, null, "служебный запрос") }
                    // Null lets WebView load the request normally, so this client only observes
                    // non-blocked requests.
                    return null
                }
            })
        }
    }

    /** Разовый обход через JS: собирает сетевые ресурсы, которые страница уже запросила,
     *  и адреса её медиа-элементов. */
    suspend fun harvestMedia() {
        val w = web ?: return
        val raw = evalOn(w, """
            (function(){try{var out=[];
            try{performance.getEntriesByType('resource').forEach(function(e){out.push(e.name)})}catch(x){}
            try{document.querySelectorAll('video,source,audio').forEach(function(v){var s=v.currentSrc||v.src;if(s&&s.indexOf('https:')==0)out.push(s)})}catch(x){}
            return out.slice(-400).join('\n')}catch(e){return ''}})()""".trimIndent())
        // The script returns an empty string on any error, so blank means there is nothing to
        // process.
        if (raw.isBlank()) return
        var added = 0
        // The script sends at most the last 400 entries, joined by newlines.
        for (line in raw.split('\n')) {
            val u = line.trim()
            val kind = MediaRules.classify(u) ?: continue
            if (AdBlocker.isBlocked(runCatching { Uri.parse(line).host }.getOrNull())) continue
            // Считаем только адреса, которых ещё нет в списке.
            if (media.value.none { MediaRules.key(it.url) == MediaRules.key(line) }) added++
            addMedia(u, kind)
        }
        // Running again on the same page finds nothing new, so no repeated notice is shown.
        if (added > 0) note("видео найдено по списку ресурсов страницы: $added")
    }

    /** Вкл/выкл режима «вкладки открываются без звука», живьём на всех вкладках (настройка). */
    fun applyMute() {
        // Скрипт глушения при загрузке документа ставится или снимается на каждой вкладке.
        for (t in tabs) applyMute(t)
        // Глушим и то, что уже загружено на открытых страницах.
        if (app.settings.browserMuted) for (t in tabs)
            // Document-start scripts only reach new documents, so pages already open are muted
            // directly. MUTE_JS sets a Symbol.for flag on window, so running it where it already
            // ran does nothing.
            runCatching { t.w.evaluateJavascript(MUTE_JS, null) }
    }

    /** Приводит [t] к состоянию из настроек: ставит скрипт глушения при загрузке документа
     *  или снимает его. */
    private fun applyMute(t: Tab) {
        // Without document-start support muteHandler stays null, and muteFallback does the muting
        // instead.
        if (!docStartSupported) return
        val want = app.settings.browserMuted
        if (want) {
            // Installs at most one script per tab, so repeated calls while muted don't stack
            // copies. On failure the handler stays null, so the next call tries again.
            if (t.muteHandler == null) t.muteHandler = runCatching {
                WebViewCompat.addDocumentStartJavaScript(t.w, MUTE_JS, setOf("*"))
            }.getOrNull()
        } else {
            // Removing the handler only affects documents loaded afterwards. Listeners that
            // MUTE_JS already installed in open pages stay until reload.
            t.muteHandler?.let { runCatching { it.remove() } }
            t.muteHandler = null
        }
    }

    /** Запасной путь, где скрипты при загрузке документа не поддерживаются.
     *  Идемпотентен — двойной запуск ничего не сломает.*/
    private fun muteFallback(view: WebView) {
        // When document-start scripts work, applyMute covers every load, so this path is skipped.
        if (docStartSupported) return
        if (app.settings.browserMuted)
            runCatching { view.evaluateJavascript(MUTE_JS, null) }
    }

    companion object {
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
}
