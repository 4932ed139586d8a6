/*
 * Probes a media URL before downloading it, without fetching the body. For HLS it reads the
 * playlist, following one variant of a master, to get the duration and height. Otherwise it sends
 * a one-byte range request to learn the size and flag non-media content types. Any failure other
 * than cancellation comes back as a Probe carrying error text instead of being thrown.
 */
package app.belnevex.vault.download

import kotlinx.coroutines.CancellationException

internal suspend fun probeMedia(
    hls: Boolean,
    center: DownloadCenter,
    url: String,
    ctx: DownloadCenter.MediaCtx,
): DownloadCenter.Probe = try {
    if (hls) {
        // Плейлист: длительность из media-плейлиста, для master — из первого
        // варианта с видео, высота берётся из варианта.
        val text = center.fetchText(url, ctx)
        // For a live media playlist, or one with zero duration, seconds is null; a media playlist
        // carries no height, so height stays 0.
        when (val playlist = HlsParser.parse(text, url)) {
            is HlsParser.Parsed.Single ->
                DownloadCenter.Probe(
                    seconds = playlist.media.durationSec
                        .takeIf { !playlist.media.live && it > 0 },
                    bytes = null,
                    height = 0,
                )
            is HlsParser.Parsed.Master -> {
                // The first variant without separateAudio wins; if every variant has separate
                // audio, the first one is used. For example, [A(separateAudio), B] picks B, and
                // [A(separateAudio)] picks A.
                val variant = playlist.variants.firstOrNull { !it.separateAudio }
                    ?: playlist.variants.firstOrNull()
                // A master playlist with no variants gives an all-unknown probe with no error.
                if (variant == null) DownloadCenter.Probe(seconds = null, bytes = null, height = 0)
                else {
                    // This second fetch can fail on its own; that failure ends in the generic
                    // catch below.
                    val variantText = center.fetchText(variant.url, ctx)
                    val variantMedia = HlsParser.parseMedia(variantText, variant.url)
                    DownloadCenter.Probe(
                        seconds = variantMedia.durationSec
                            .takeIf { !variantMedia.live && it > 0 },
                        bytes = null,
                        height = variant.height,
                    )
                }
            }
        }
    } else {
        // Первый байт: отсекаем не-медиа и читаем размер без тяжёлой загрузки.
        center.http.newCall(center.requestFor(url, ctx).newBuilder()
            .header("Range", "bytes=0-0").build()).execute().use { resp ->
            val contentType = resp.header("Content-Type")?.lowercase().orEmpty()
            val total = resp.header("Content-Range")
                ?.substringAfterLast('/')?.trim()?.toLongOrNull()
                ?: resp.header("Content-Length")?.toLongOrNull()
                    ?.takeIf { resp.code == 200 }
            val notMedia = !resp.isSuccessful ||
                contentType.startsWith("text/") || contentType.startsWith("image/") ||
                contentType.contains("json") || contentType.contains("javascript") ||
                contentType.startsWith("audio/")
            // Only an HTTP failure sets error text; a rejected content type sets notVideo alone.
            val reason = if (!resp.isSuccessful) "сервер ответил ${resp.code}" else null
            DownloadCenter.Probe(
                seconds = null,
                bytes = total,
                height = 0,
                notVideo = notMedia,
                error = reason,
            )
        }
    }
} catch (e: CancellationException) {
    // Cancellation is no probe failure: it goes on to the caller.
    throw e
} catch (e: Exception) {
    // Причина ошибки, укороченная до 60 символов.
    val reason = (e.message ?: e.javaClass.simpleName).take(60)
    DownloadCenter.Probe(seconds = null, bytes = null, height = 0, error = reason)
}
