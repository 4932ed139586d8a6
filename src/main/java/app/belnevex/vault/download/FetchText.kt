package app.belnevex.vault.download

import java.io.IOException

import kotlin.text.Charsets

/** Fetch a text body (such as a playlist) over HTTPS only, capped at 4,000,000 bytes,
 * decoded with the response charset or UTF-8; the response is closed in `use`. */
suspend fun DownloadCenter.fetchTextBody(url: String, ctx: DownloadCenter.MediaCtx): String {
    // Non-HTTPS addresses are rejected before any request is made.
    if (!url.startsWith("https://", true)) throw FatalDownloadException("Разрешены только адреса HTTPS")
    http.newCall(requestFor(url, ctx)).execute().use {
        if (!it.isSuccessful) throw IOException("Сервер ответил: ${it.code}")
        val body = it.body ?: throw IOException("Пустой ответ сервера")
        // An unknown length (-1) passes this check, and readBounded still caps the bytes actually
        // read.
        if (body.contentLength() > 4_000_000) throw IOException("Плейлист слишком большой")
        val bytes = DownloadResponse.readBounded(body.byteStream(), 4_000_000)
        // Falls back to UTF-8 when there is no content type or it names no charset.
        return String(bytes, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
    }
}
