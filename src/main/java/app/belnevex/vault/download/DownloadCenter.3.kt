package app.belnevex.vault.download

import android.webkit.CookieManager
import app.belnevex.vault.App
import app.belnevex.vault.web.UrlRules
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DownloadCenter(private val app: App) {
    companion object

    private val counter = java.util.concurrent.atomic.AtomicLong()
    private val manualPauses = ManualDownloadPauses(app)
    private val _jobs = kotlinx.coroutines.flow.MutableStateFlow<List<DownloadJob>>(emptyList())

    // Скачивания, доступные к возобновлению, по ключу.
    private val saved = java.util.concurrent.ConcurrentHashMap<String, Saved>()

    private val keyOfJob = java.util.concurrent.ConcurrentHashMap<Long, String>()

    /** Заголовки сессии для запросов к медиа. */
    class MediaCtx(
        val userAgent: String?,
        val referer: String?,
        val cookies: String?,
    )

    /** Сбой, после которого загрузку можно продолжить. */
    private class ResumableException(
        msg: String,
        val countsAsFail: Boolean = true,
        val reason: DownloadReason = DownloadReason.NONE,
    ) : IOException(msg)

    /** Возобновляет сохранённую загрузку по ключу. */
    fun resume(key: String) {
        // Without a saved entry there is nothing to resume. Such keys are dropped when a download
        // is cancelled without pausing.
        val s = saved[key] ?: return
        // Уже выполняется — не запускаем повторно.
        if (keyOfJob.values.contains(key)) return
        // Возобновляется только ручная пауза; иначе карточка получает текст ошибки.
        if (!manualPauses.remove(key)) {
            _jobs.update { list ->
                list.map {
                    if (it.key == key) it.copy(
                        error = "Не удалось сохранить продолжение. Попробуй ещё раз"
                    ) else it
                }
            }
            return
        }
        _jobs.update { l -> l.filter { it.key != key } }
        launchSaved(s)
    }
/** Продолжить сохранённую запись / повторить существующую карточку. */
    private fun launchSaved(s: Saved) {
        // This filter is repeated here because launchSaved also re-launches existing cards, so a
        // stale card with this key is always removed first.
        _jobs.update { l -> l.filter { it.key != s.key } }
        launchJob(s.name, s.total, s.key, false, block = { id ->
            if (s.isHls) hlsDownload(id, s)
            else httpDownload(id, s)
        })
    }

    /** Показывает карточку ручной паузы, если её ещё нет в списке. */
    private fun showPaused(s: Saved) {
        _jobs.update { list ->
            if (list.any { it.key == s.key }) list
            else list + DownloadJob(
                counter.incrementAndGet(),
                s.name,
                s.committed,
                s.total,
                DownState.FAILED,
                key = s.key,
                resumable = true,
                reason = DownloadReason.USER_PAUSE,
            )
        }
    }

    /**
     * HTTPS-ссылки сохраняются для возобновления и качаются через httpDownload,
     * остальные — через execute.
     */
    fun start(r: DownloadRequest) {
        val name = UrlRules.fileName(r.contentDisposition, r.url)
        // Only HTTPS downloads get a saved entry and key. Other schemes run once through execute
        // and cannot be resumed.
        if (r.url.startsWith("https://", ignoreCase = true)) {
            val s = Saved(
                key = java.util.UUID.randomUUID().toString(),
                isHls = false,
                name = name,
                ownerUrl = r.url,
                ua = r.userAgent,
                referer = r.referer,
                cookies = r.cookies,
                contentDisposition = r.contentDisposition,
                mimeType = r.mimeType,
            )
            // An unknown or negative length becomes 0, so the job starts with total 0.
            s.total = r.contentLength.coerceAtLeast(0)
            saved[s.key] = s
            launchJob(name, s.total, s.key) { id -> httpDownload(id, s) }
        } else {
            launchJob(name, r.contentLength.coerceAtLeast(0)) { id -> execute(id, name, r) }
        }
    }

    /** Проверяет ссылку перед скачиванием. */
    suspend fun probe(url: String, hls: Boolean, ctx: MediaCtx): Probe = withContext(Dispatchers.IO) {
        runCatching {
            val rn = requestFor(url, ctx)
            client.newCall(rn).execute().use { r ->
                val (h, sub) = r.header("Content-Length")?.toLongOrNull() to r.header("Content-Range")
                // A Content-Range header or HLS marks the link as resumable. A missing
                // Content-Length gives total = -1.
                Probe(resumable = sub != null || hls, total = (h ?: -1), available = r.isSuccessful)
            }
        }.getOrElse { Probe(resumable = hls) }
    }

    /** Загружает текст по ссылке. */
    suspend fun fetchText(url: String, ctx: MediaCtx): String = withContext(Dispatchers.IO) {
        runCatching {
            // Any failure or missing body yields "", so an empty result cannot be told apart from
            // a failed request.
            client.newCall(requestFor(url, ctx)).execute().use { it.body?.string() ?: "" }
        }.getOrDefault("")
    }

    /** Запрос с User-Agent, куками, Referer и Origin из контекста. */
    private fun requestFor(
        url: String,
        ctx: MediaCtx,
    ): okhttp3.Request {
        val b = okhttp3.Request.Builder().url(url)
        ctx.userAgent?.let { b.header("User-Agent", it) }
        // Куки из ctx шлём, только если хост ссылки совпадает с хостом Referer.
        val media = kotlin.runCatching { java.net.URI(url).host }.getOrNull()
        val ref = ctx.referer
        val refUrl = ref?.let { kotlin.runCatching { java.net.URI(it).host }.getOrNull() }
        val sameHost = media != null && refUrl != null && media == refUrl
        // Cookies from CookieManager take priority. ctx.cookies are used only when that lookup
        // yields null and the hosts match. An empty string from CookieManager blocks the fallback,
        // and the blank check below then sends no Cookie header.
        val cookie = kotlin.runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
            ?: if (sameHost) ctx.cookies else null
        cookie?.takeIf { it.isNotBlank() }?.let { b.header("Cookie", it) }
        ctx.referer?.let { b.header("Referer", it) }
        // Если хост Referer другой, добавляем Origin.
        if (ctx.referer != null && refUrl != null && media != refUrl) {
            val u = kotlin.runCatching { java.net.URI(ctx.referer) }.getOrNull()
            if (u != null) b.header("Origin", "${u.scheme}://${u.authority}")
        }
        return b.build()
    }

    /** Запускает скачивание HLS-потока в файл .ts. */
    fun startHls(mediaUrl: String, title: String, ctx: MediaCtx) {
        // For example, "a/b: c" becomes "a b  c", and a title that is blank after cleaning becomes
        // "video".
        val safe = title.replace(Regex("[\\/:*?\"<>|\\n\\r]"), " ").trim().ifEmpty { "video" }
        val name = safe.take(80) + ".ts"
        val s = Saved(
            key = java.util.UUID.randomUUID().toString(),
            isHls = true,
            name = name,
            ownerUrl = mediaUrl,
            ua = ctx.userAgent,
            referer = ctx.referer,
            cookies = ctx.cookies,
            contentDisposition = null,
            mimeType = null,
        )
        saved[s.key] = s
        launchJob(name, 0L, s.key) { id -> hlsDownload(id, s) }
    }

    /** Выполняет body с обработкой отмены загрузки. */
    private suspend fun resumable(
        s: Saved,
        sinkOf: () -> Sink?,
        body: suspend () -> Unit,
    ) {
        // A pausing job keeps its saved entry and shows a paused card. Any other cancellation
        // discards the partial data and the entry.
        withDownloadCancellation({ _ ->
            if (s.pausing) showPaused(s)
            else {
                abortSaved(s, sinkOf())
                saved.remove(s.key)
            }
        }) {
            body()
        }
    }

    /** Прерывает запись либо удаляет недокачанный файл по partId. */
    private fun abortSaved(
        s: Saved,
        w: Sink?,
    ) {
        if (w != null) w.abort()
        else s.partId?.let { runCatching { app.vault.deletePartial(it) } }
    }

    /** Бросает ResumableException, если включён режим «только Wi-Fi», а Wi-Fi нет. */
    private suspend fun waitReady() {
        if (app.settings.downloadWifiOnly && !onWifi())
            // countsAsFail = false keeps waiting for Wi-Fi from counting as a failed attempt.
            throw ResumableException("Ждёт Wi-Fi (включён режим «только Wi-Fi»)", countsAsFail = false,
                reason = DownloadReason.WIFI)
    }

    /** Отмечает время следующей попытки, ждёт millis и снова помечает загрузку активной. */
    private suspend fun retryDelay(id: Long, millis: Long) {
        note(
            id,
            null,
            if (hasNetwork()) DownloadReason.RETRY else DownloadReason.NETWORK,
            System.currentTimeMillis() + millis,
        )
        // If the job is cancelled during the delay, active is not reached.
        kotlinx.coroutines.delay(millis)
        active(id)
    }
}
