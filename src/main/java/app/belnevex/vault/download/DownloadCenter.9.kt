package app.belnevex.vault.download

import android.util.Base64
import app.belnevex.vault.App
import app.belnevex.vault.web.UrlRules
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DownloadCenter(private val app: App) {

    private suspend fun blobDownload(id: Long, name: String, r: DownloadRequest) {
        // A random key per call keeps parallel downloads on one page from sharing a bridge object;
        // quote() makes it a valid JS string.
        val bridge = "window[" + JSONObject.quote("__voDownload_" + UUID.randomUUID()) + "]"

        val page = app.browser.beginBlob()
            ?: throw FatalDownloadException("Браузер закрыт, blob-ссылку прочитать нельзя")
        var sink: Sink? = null
        var done = false
        try {
            if (!UrlRules.sameOrigin(r.url, page.pageUrl)) {
                throw FatalDownloadException("Ссылка принадлежит другой странице, загрузка запрещена")
            }
            // 1) фетчим blob внутри страницы, чтобы достать сам Blob и его размер.
            page.eval("(function(u){var d=$bridge={s:'loading',b:null,c:null};" +
                "fetch(u).then(function(r){return r.blob()}).then(function(b){d.b=b;d.size=b.size;d.s='ready'})" +
                ".catch(function(e){d.s='error'});return 'started'})(${JSONObject.quote(r.url)})")
            var ready = false
            note(id, null, DownloadReason.PAGE)
            // 240 polls × 500 ms allows about 120 s for the page fetch.
            repeat(240) {
                if (ready) return@repeat
                delay(500)
                when (page.eval("($bridge||{}).s||''")) {
                    "ready" -> ready = true
                    "error" -> throw FatalDownloadException("Страница не отдала файл")
                }
            }
            if (!ready) throw FatalDownloadException("Страница слишком долго готовила файл")
            active(id)
            val size = page.eval("($bridge||{}).size").toLongOrNull()
                ?: throw FatalDownloadException("Неизвестный размер")
            checkSpace(size)

            var kind = UrlRules.FileKind.UNKNOWN
            val chunkSize = 512 * 1024L
            var offset = 0L
            while (offset < size) {
                coroutineContext.ensureActive()
                // The last chunk may be shorter: size 1,200,000 gives 524288, 524288, 151424.
                val len = minOf(chunkSize, size - offset)
                // 2) читаем кусок через FileReader -> data:...;base64 -> чистый base64.
                page.eval("(function(o,n){var d=$bridge;d.c=null;" +
                    "var rd=new FileReader();rd.onload=function(){var s=rd.result;" +
                    "d.c=s.substring(s.indexOf(',')+1)};" +
                    "rd.onerror=function(){d.c='ERR'};" +
                    "rd.readAsDataURL(d.b.slice(o,o+n));return 'ok'})($offset,$len)")
                var b64: String? = null
                var tries = 0
                // 600 polls × 100 ms allows about 60 s per chunk.
                while (tries < 600 && b64 == null) {
                    delay(100)
                    val c = page.eval("($bridge||{}).c||''")
                    when {
                        c == "ERR" -> throw FatalDownloadException("Ошибка чтения файла на странице")
                        c.isNotEmpty() -> b64 = c
                    }
                    tries++
                }
                val chunk = b64?.let { Base64.decode(it, Base64.DEFAULT) }
                    ?: throw FatalDownloadException("Страница не ответила")
                // A short or long chunk would shift every later offset, so any mismatch is fatal.
                if (chunk.size.toLong() != len) {
                    throw FatalDownloadException("Страница вернула неверный размер части файла")
                }
                // The sink is created only after the header passes detection, so a rejected file
                // never reaches disk.
                if (sink == null) {
                    // 3) первый кусок решает судьбу: видео перед нами или нет.
                    kind = UrlRules.detect(chunk.copyOf(minOf(16, chunk.size)))
                    if (kind == UrlRules.FileKind.UNKNOWN) {
                        throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
                    }
                    sink = Sink()
                }
                sink!!.write(chunk, 0, chunk.size)
                offset += chunk.size
                progress(id, offset, size)
            }
            // A zero size never enters the loop, leaving sink null.
            val s = sink ?: throw FatalDownloadException("Файл пустой")
            s.close()
            // done is set only after complete() returns, so a throw there still aborts the sink.
            complete(id, name, s, kind)
            done = true
        } finally {
            // NonCancellable lets cleanup run even after cancellation; runCatching keeps a failed
            // delete from skipping page.close().
            withContext(NonCancellable) {
                runCatching { page.eval("delete $bridge") }
                page.close()
            }
            // Недокачанный файл на диске не нужен.
            if (!done) sink?.abort()
        }
    }
}
