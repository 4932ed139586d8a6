package app.belnevex.vault.download

import android.util.Base64
import app.belnevex.vault.web.UrlRules
import java.net.URLDecoder

class DownloadCenter {

    /**
     * data:-ссылка. Декодируем содержимое, проверяем место и тип файла, пишем в Sink
     * и завершаем загрузку; при любой ошибке запись отменяется.
     */
    private suspend fun dataDownload(id: Long, name: String, url: String) {
        val comma = url.indexOf(',')
        if (comma < 0) throw FatalDownloadException("Некорректная data-ссылка")
        // Expects url to start with "data:"; a comma before index 5 makes substring throw.
        val meta = url.substring(5, comma) // отбрасываем data:
        val body = url.substring(comma + 1)

        val bytes = if (meta.contains(";base64", ignoreCase = true)) {
            Base64.decode(body, Base64.DEFAULT)
        } else {
            // ISO-8859-1 maps each %XX to one char and back to one byte, so the body keeps its
            // exact bytes; a '+' still becomes a space.
            URLDecoder.decode(body, "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
        }
        checkSpace(bytes.size.toLong())
        // Detection only sees the first 16 bytes, or fewer for short bodies.
        val kind = UrlRules.detect(bytes.copyOf(minOf(16, bytes.size)))
        if (kind == UrlRules.FileKind.UNKNOWN) {
            throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
        }
        val s = Sink()
        try {
            s.write(bytes, 0, bytes.size)
            progress(id, s.size, s.size)
            s.close()
            complete(id, name, s, kind)
        } catch (e: Throwable) {
            s.abort()
            throw e
        }
    }
}
