package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.web.UrlRules
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class DownloadCenter(private val app: App, doRestore: Boolean = true) {

    companion object {
        private const val MAX_HLS_SEGMENTS = 20_000
        private const val MAX_ATTEMPTS = 8
    }

    class MediaCtx(val userAgent: String, val referer: String, val cookies: String?)
    private val saved = ConcurrentHashMap<String, Saved>()

    internal suspend fun hlsDownload(id: Long, s: Saved) {
        var sink: Sink? = null
        resumable(s, { sink }) {
            waitReady()
            val text = fetchText(s.url, s.ctx)
            val media = (HlsParser.parse(text, s.url) as? HlsParser.Parsed.Single)?.media
                ?: throw FatalDownloadException("Нужно выбрать конкретное качество")
            if (media.encrypted) throw FatalDownloadException("Поток защищён шифрованием, такое не скачивается")
            if (media.byteRanges) throw FatalDownloadException(
                "Этот вариант потока использует части одного файла и пока не поддерживается. Выбери другое качество")
            if (media.live) throw FatalDownloadException("Это прямой эфир, он не скачивается")
            if (media.segments.isEmpty()) throw FatalDownloadException("В потоке нет данных")
            if (media.segments.size > MAX_HLS_SEGMENTS) throw FatalDownloadException("Слишком длинный поток")
            if (media.segments.any { !it.startsWith("https://", true) } ||
                media.initUrl?.startsWith("https://", true) == false) {
                throw FatalDownloadException("Часть потока не по HTTPS, отклонено")
            }
            // The init section comes first, so index 0 of segEnds refers to it when present.
            val all = listOfNotNull(media.initUrl) + media.segments
            var segmentBase = 0L
            val partId = s.partId
            // The old partial file is reused only when the playlist has the same number of parts,
            // so segEnds indexes still match.
            if (partId != null && s.parts == all.size) {
                sink = runCatching { Sink(partId, true) }.getOrNull()
            }
            val io: Sink
            if (sink != null) {
                val closed = sink!!
                synchronized(s) {
                    val already = closed.size
                    // Drop recorded segment ends that lie past what the sink actually holds; those
                    // segments are fetched again.
                    while (s.segEnds.isNotEmpty() && s.segEnds.last() > already) s.segEnds.removeAt(s.segEnds.size - 1)
                    // Bytes written after the last recorded segment end belong to a segment that
                    // never finished. For example, a sink of 5,300,000 bytes with a last end of
                    // 5,000,000 gives a base of 300,000.
                    segmentBase = already - (s.segEnds.lastOrNull() ?: 0L)
                }
                note(id, "продолжено с ${closed.size / 1_000_000} МБ")
                io = closed
            } else {
                partId?.let { runCatching { app.vault.deletePartial(it) } }
                val fresh = Sink()
                sink = fresh
                synchronized(s) {
                    s.partId = fresh.id
                    s.parts = all.size
                    s.segEnds.clear()
                    s.committed = 0
                    s.fileKind = "VIDEO"
                }
                persist()
                io = fresh
            }
            val ticker = Ticker(id, s, io)
            var attempt = 0
            while (true) {
                waitReady(); active(id)
                // Every finished segment adds one entry to segEnds, so its size is the index to
                // resume from.
                val done = s.segEnds.size
                if (done >= all.size) break
                try {
                    var first = true
                    orderedParallel(
                        done,
                        all.size,
                        { index -> fetchSegments(all, s, index) },
                        { item -> item.close() },
                        { item ->
                            // Bytes of an unfinished segment left in the sink by an earlier attempt are not written twice.
                            io.write(item.body, if (first) segmentBase else 0L)
                            first = false
                            synchronized(s) { s.segEnds += io.size }
                            ticker.tick(s.total, true)
                        }
                    )
                } catch (error: FatalDownloadException) {
                    // Fatal errors are caught first so they are rethrown without counting as an
                    // attempt.
                    throw error
                } catch (error: IOException) {
                    attempt++
                    if (attempt > MAX_ATTEMPTS) throw error
                    // The failed run may have written part of a segment; the next run skips those
                    // bytes.
                    segmentBase = io.size - (s.segEnds.lastOrNull() ?: 0L)
                    ticker.tick(s.total, true)
                    // The wait grows by 2 s per attempt (attempt 3 waits 6 s) and is capped at 30
                    // s.
                    retryDelay(id, minOf(30_000L, attempt * 2_000L))
                    continue
                }
                break
            }
            io.close()
            complete(id, s.name, io, UrlRules.FileKind.VIDEO)
        }
    }

}
