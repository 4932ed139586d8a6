package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.web.UrlRules
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import java.io.IOException
import kotlin.coroutines.coroutineContext

class DownloadCenter(private val app: App) {
    companion object

    private val http = OkHttpClient()

    private val saved = java.util.concurrent.ConcurrentHashMap<String, Saved>()

    private suspend fun httpDownload(id: Long, s: Saved) {
        var sink: Sink? = null
        resumable(s, { sink }) {
            waitReady()
            s.partId?.let { partId ->
                sink = if (s.identity == null) null else runCatching { Sink(partId, true) }.getOrNull()
                if (sink == null) {
                    runCatching { app.vault.deletePartial(partId) }
                    synchronized(s) { s.partId = null; s.committed = 0; s.total = 0; s.identity = null }
                } else {
                    note(id, "продолжено с ${sink!!.size / 1_000_000} МБ")
                }
            }
            var kind = runCatching { UrlRules.FileKind.valueOf(s.fileKind) }.getOrDefault(UrlRules.FileKind.UNKNOWN)
            var total = s.total
            var ticker = sink?.let { Ticker(id, s, it) }
            var changedwarned = 0

            // drops the partial file and all saved progress so the next request starts from zero
            fun restartSource() {
                sink?.abort()
                sink = null
                ticker = null
                total = 0
                kind = UrlRules.FileKind.UNKNOWN
                synchronized(s) { s.partId = null; s.committed = 0; s.total = 0; s.segEnds.clear(); s.identity = null }
            }
            while (true) {
                coroutineContext.ensureActive()
                waitReady()
                active(id)
                // A sink with no identity cannot be resumed safely, so the download starts over
                // from zero.
                if (sink != null && s.identity == null) {
                    restartSource()
                }
                val base = sink?.size ?: 0L
                if (total > 0 && base >= total) break
                val req = requestFor(s.url, s.ctx)
                    .newBuilder()
                    .header("Accept-Encoding", "identity")
                    .let { if (base > 0) s.identity!!.request(it, base) else it.build() }
                try {
                    var parallelFrom = -1L
                    http.newCall(req).execute().use { r ->
                        if (base > 0 && r.code == 200) {
                            restartSource()
                        } else {
                            // 429 and 5xx responses are retried as IOException, while any other
                            // non-2xx status ends the download for good.
                            if (r.code == 429 || r.code >= 500) throw IOException("Сервер ответил: ${r.code}")
                            val httpError = !r.isSuccessful && r.code != 206
                            if (httpError) throw FatalDownloadException("Сервер ответил: ${r.code}")
                        }
                        val body = r.body ?: throw IOException("Пустой ответ сервера")
                        var contentLength = body.contentLength()
                        var part: DownloadResponse.Part? = null
                        if (r.code == 206) {
                            if (base > 0) s.identity!!.requireSame(r)
                            val range = DownloadResponse.part(
                                r.header("Content-Range"),
                                base,
                                knownTotal = total.takeIf { base > 0 && it > 0 },
                            )
                            // The body length must match the length given in Content-Range, or the
                            // bytes would be written at the wrong offsets.
                            if (body.contentLength() >= 0 && body.contentLength() != range.length) throw IOException("Некорректный размер части файла")
                            contentLength = range.length
                            total = range.total
                            part = range
                        } else if (base > 0 && r.code != 200) {
                            throw IOException("Сервер не подтвердил продолжение загрузки")
                        }
                        if (sink == null) {
                            // The identity comes from the first response so that every later range
                            // response can be checked against the same source.
                            s.identity = HttpResumeIdentity.capture(r)
                            total = DownloadResponse.freshTotal(body.contentLength(), part)
                            checkSpace(total)
                            // Peeking keeps the 16 sniffed bytes in the stream, so they are still
                            // written to the file below.
                            val head = body.source().peek().apply { request(16) }
                            val sniffed = ByteArray(16)
                            val sniffedRead = head.read(sniffed, 0, sniffed.size)
                            kind = UrlRules.detect(if (sniffedRead > 0) sniffed.copyOf(sniffedRead) else ByteArray(0))
                            if (kind == UrlRules.FileKind.UNKNOWN)
                                // This is fatal rather than retryable, because fetching again
                                // would return the same bytes.
                                throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
                            sink = Sink().also {
                                ticker = Ticker(id, s, it)
                                synchronized(s) {
                                    s.partId = it.id
                                    s.fileKind = kind.name
                                    s.total = total
                                    s.committed = 0
                                }
                            }
                            persist()
                        } else if (body.contentLength() > 0 && r.code != 206) {
                            total = base + body.contentLength()
                        }
                        s.total = total
                        val out = sink!!
                        val t = ticker!!

                        // parallel lanes only when the server supports byte ranges, the source can be
                        // re-checked on resume and the file is large enough
                        val canParallel = if (r.code != 206)
                            r.header("Accept-Ranges")?.contains("bytes", true) == true && s.identity != null && total >= 16L * 1024 * 1024
                        else s.identity != null && total >= 16L * 1024 * 1024
                        val startSize = out.size
                        val buf = ByteArray(64 * 1024)
                        val input = body.byteStream()
                        var received = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Bytes past the announced length are rejected before they reach the
                            // file.
                            if (contentLength >= 0L && n > contentLength - received)
                                throw IOException("Ответ сервера длиннее запрошенной части")
                            received += n
                            out.write(buf, 0, n)
                            t.tick(total)
                            coroutineContext.ensureActive()
                            // once enough has streamed and plenty remains, the rest goes to parallel range requests
                            if (canParallel && out.size - startSize >= 2_097_152L && total - out.size > 4_194_304L) {
                                parallelFrom = out.size
                                break
                            }
                        }
                        if (parallelFrom < 0L && contentLength >= 0L && received != contentLength)
                            throw IOException("Часть файла пришла не целиком")
                        if (parallelFrom < 0L && total > 0L && out.size < total)
                            throw IOException("Загрузка оборвалась")
                    }
                    if (parallelFrom >= 0L) {
                        val out = sink!!
                        val t = ticker!!
                        val identity = s.identity!!
                        // This is ceiling division by 2 MiB. For example, 5,000,000 remaining
                        // bytes give 3 lanes, and the last lane carries 805,696 bytes.
                        val lanes = ((total - parallelFrom + 2_097_151L) / 2_097_152L).toInt()
                        orderedParallel(0, lanes, { index: Int ->
                            val from = parallelFrom + index * 2_097_152L
                            val to = minOf(from + 2_097_152L, total) - 1
                            val builder = requestFor(s.url, s.ctx)
                                .newBuilder()
                                .header("Accept-Encoding", "identity")
                            http.newCall(identity.request(builder, from, to)).execute().use { r ->
                                if (r.code != 206) throw IOException("Сервер ответил: ${r.code}")
                                identity.requireSame(r)
                                r.body?.bytes() ?: throw IOException("Пустой ответ сервера")
                            }
                        }) { _: Int, bytes: ByteArray ->
                            out.write(bytes, 0, bytes.size)
                            t.tick(total)
                        }
                    }
                    // A short file loops back and resumes from the current sink size.
                    if (total > 0 && (sink?.size ?: 0L) < total) continue
                    break
                } catch (err: FatalDownloadException) {
                    throw err
                } catch (err: HttpResumeIdentity.Changed) {
                    restartSource()
                    // The same counter covers source changes and I/O errors, so a ninth failure of
                    // either kind aborts.
                    if (++changedwarned > 8) throw err
                    note(id, "Источник изменился, начинаю заново")
                } catch (err: IOException) {
                    // resume via Range: keep collected bytes and continue from here
                    if (++changedwarned > 8) throw err
                    ticker?.tick(total, true)
                    // The wait grows by 2 s with each failure; the third failure waits 6 s.
                    retryDelay(id, (2_000L * changedwarned).coerceAtMost(30_000L))
                }
            }
            val out = sink ?: throw FatalDownloadException("Нет данных")
            progress(id, out.size, total)
            out.close()
            complete(id, s.name, out, kind)
        }
    }

}
