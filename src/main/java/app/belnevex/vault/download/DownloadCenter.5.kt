package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.crypto.EncryptingOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Менеджер загрузок.
 */
class DownloadCenter internal constructor(
    internal val app: App,
    private val scope: CoroutineScope,
    private val _jobs: MutableStateFlow<List<DownloadJob>>,
    private val running: ConcurrentHashMap<Long, Job>,
    private val counter: AtomicLong,
    private val partCache: File,
    internal val http: OkHttpClient,
    private val keyOfJob: ConcurrentHashMap<Long, String>,
) {
    companion object

    class MediaCtx(val userAgent: String, val referer: String, val cookies: String)

    /**
     * Скачивает HLS-сегмент в зашифрованный буфер; сбои сети повторяются до трёх раз.
     * Если корутина всё же завершилась ошибкой, уже прочитанная часть закрывается.
     */
    internal suspend fun fetchHlsPart(u: String, ctx: MediaCtx): BufferedDownloadPart {
        /**
         * Holds the part outside withContext so that a part already read is still closed if the
         * call fails or is cancelled after the block returns.
         */
        var result: BufferedDownloadPart? = null
        try {
            return withContext(Dispatchers.IO) {
                var attempt = 0
                var part: BufferedDownloadPart? = null
                while (part == null) {
                    // Checked before every attempt so that cancellation stops the retry loop
                    // instead of waiting out the next delay.
                    coroutineContext.ensureActive()
                    try {
                        part = http.newCall(requestFor(u, ctx)).execute().use { resp ->
                            if (!resp.isSuccessful) throw IOException("Сервер ответил: ${resp.code}")
                            val body = resp.body ?: throw IOException("Пустой ответ")
                            checkSpace(body.contentLength())
                            // This key array is given to the part, which zeroes it through
                            // clearKey when it is finished with it.
                            val dek = app.session.copyDek()
                            BufferedDownloadPart.read(
                                source = body.byteStream(),
                                limitBytes = 2 * 1024 * 1024,
                                directory = partCache,
                                output = { file -> EncryptingOutputStream(file, dek) },
                                input = { file -> EncryptedInputStream(EncryptedFileReader(file, dek)) },
                                ensureRunning = { coroutineContext.ensureActive() },
                                checkSpace = ::checkSpace,
                                clearKey = { dek.fill(0) },
                            ).also { result = it }
                        }
                    } catch (failure: IOException) {
                        // Three retries after the first try, four requests in total. The waits are
                        // 1500, 3000 and 4500 ms, and the fourth failure ends the download.
                        if (++attempt > 3) throw IOException("Не удалось скачать часть: ${failure.message}")
                        delay(attempt * 1500L)
                    }
                }
                part
            }
        } catch (failure: Throwable) {
            result?.close()
            throw failure
        }
    }

    /**
     * Берёт часть файла (или весь файл, если range null) в память.
     */
    internal suspend fun fetchBytes(
        u: String,
        ctx: MediaCtx,
        range: LongRange? = null,
        expectedTotal: Long? = null,
        identity: HttpResumeIdentity? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        var attempt = 0
        var result: ByteArray? = null
        while (result == null) {
            coroutineContext.ensureActive()
            try {
                val builder = requestFor(u, ctx).newBuilder()
                // When an identity is given, it builds the ranged request, so the server can be
                // checked for the same file version.
                val request = if (range != null && identity != null) {
                    identity.request(builder, range.first, range.last)
                } else {
                    if (range != null) builder.header("Range", "bytes=${range.first}-${range.last}")
                    builder.build()
                }
                result = http.newCall(request).execute().use { resp ->
                    if (resp.code == 403 || resp.code == 404 || resp.code == 410) throw IOException("Сервер ответил: ${resp.code}")
                    if (!resp.isSuccessful) throw IOException("Сервер ответил: ${resp.code}")
                    // A Changed thrown here is rethrown by its own catch ahead of the IOException
                    // handler, so it is never retried.
                    if (identity != null) identity.requireSame(resp)
                    // A plain 200 would send the whole file instead of the requested slice, so
                    // anything other than 206 is rejected.
                    if (range != null && resp.code != 206) throw IOException("Сервер не отдаёт файл частями")
                    val data = resp.body ?: throw IOException("Пустой ответ")
                    val bytes = if (range != null) {
                        val chunk = DownloadResponse.part(
                            header = resp.header("Content-Range"),
                            firstByte = range.first,
                            lastByte = range.last,
                            expectedTotal = expectedTotal,
                        )
                        // A length of -1 means the server did not send one, and the check is
                        // skipped. Only a known length must match the Content-Range part.
                        if (data.contentLength() >= 0L && data.contentLength() != chunk.length) throw IOException("Некорректный размер части файла")
                        DownloadResponse.readBounded(data.byteStream(), chunk.length.toInt())
                    } else {
                        data.bytes()
                    }
                    // For example, the range 0..1048575 must produce exactly 1048576 bytes.
                    if (range != null && bytes.size.toLong() != range.last - range.first + 1L) throw IOException("Часть файла пришла не целиком")
                    bytes
                }
            } catch (changed: HttpResumeIdentity.Changed) {
                // Смена файла на сервере не повторяется.
                throw changed
            } catch (failure: IOException) {
                if (++attempt > 3) throw IOException("Не удалось скачать часть: ${failure.message}")
                delay(attempt * 1500L)
            }
        }
        result
    }

    /**
     * Обрабатывает части [from, until) в четыре потока через [orderedDownloadParts].
     */
    private suspend fun <T> orderedParallel(
        from: Int,
        until: Int,
        fetch: suspend (Int) -> T,
        cleanup: (T) -> Unit = {},
        consume: suspend (Int, T) -> Unit,
    ) {
        orderedDownloadParts(
            from,
            until,
            4,
            fetch,
            cleanup,
            consume,
        )
    }

    private fun launchJob(
        name: String,
        total: Long,
        key: String? = null,
        announce: Boolean = true,
        block: suspend (id: Long) -> Unit,
    ) {
        // Ids start at 1 and stay unique even when jobs are launched concurrently.
        val id = counter.incrementAndGet()
        _jobs.update {
            it + DownloadJob(id, name, total = total, key = key)
        }
        // Only keyed jobs are recorded here. The same condition decides canResume in every failure
        // path.
        if (key != null) keyOfJob[id] = key
        if (announce) {
            toast("Загрузка началась. Файл появится в папке «Загрузки»")
        }
        // The job is already listed, so a failure from this point on must mark it FAILED rather
        // than leave it pending.
        try {
            // Удерживаем сессию, пока идёт фоновая загрузка.
            app.session.retainBackground()
        } catch (e: Exception) {
            keyOfJob.remove(id)
            finish(
                id,
                DownState.FAILED,
                e.message ?: "Не удалось начать загрузку",
                canResume = key != null,
            )
            return
        }
        try {
            DownloadService.start(app)
        } catch (_: Exception) {
            // The service could not start: release the background hold and ask the user to open the app.
            app.session.releaseBackground()
            app.dbHolder.closeIfLocked()
            keyOfJob.remove(id)
            finish(
                id,
                DownState.FAILED,
                "Открой Povi и повтори загрузку",
                canResume = key != null,
                reason = DownloadReason.OPEN_APP,
            )
            return
        }
        launchTrackedDownload(
            scope,
            running,
            id,
            { cause ->
                finish(
                    id,
                    DownState.FAILED,
                    cause.message ?: "Не удалось начать загрузку",
                    canResume = key != null,
                )
            },
            {
                // Undoes the setup done by launchJob: the key mapping, the background hold, and
                // the database lock.
                keyOfJob.remove(id)
                app.session.releaseBackground()
                app.dbHolder.closeIfLocked()
            },
        ) { block(id) }
    }

}
