/*
 * Records a resource identity from a first HTTP response, either a strong ETag or a Last-Modified
 * that is old enough, or rebuilds one from stored strings with restored. request then adds Range
 * and If-Range, and requireSame checks the reply. If the resource changed, a server honouring
 * If-Range returns a full 200, which requireSame rejects by throwing Changed.
 */
package app.belnevex.vault.download

import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.Request
import okhttp3.Response

/**
 * Идентичность ресурса для HTTP-докачек: исходный ответ фиксирует сильный ETag или Last-Modified,
 * а продолжение отправляет идентичность вместе с Range.
 */
data class HttpResumeIdentity private constructor(
    val header: String,
    val value: String,
    val resource: String,
) {
    /**
     * With first=1000 and no last the range is "bytes=1000-", and with last=1999 it is
     * "bytes=1000-1999"; identity encoding keeps the offsets aligned with the raw bytes.
     */
    fun request(
        builder: Request.Builder,
        first: Long,
        last: Long? = null,
    ): Request = builder
        .header("Accept-Encoding", "identity")
        .header("Range", "bytes=$first-${last ?: ""}")
        .header("If-Range", value)
        .build()

    /** Любая иная идентичность — в том числе отсутствие заголовка — отменяет весь ответ целиком. */
    @Throws(Changed::class)
    fun requireSame(response: Response) {
        // A redirect to another URL, a non-206 status, or a missing or different header all count
        // as a change.
        if (response.code != 206 ||
            response.request.url.toString() != resource ||
            response.header(header)?.trim() != value
        ) throw Changed()
    }

    class Changed : IOException("Источник файла изменился. Загрузка будет начата заново")

    companion object {
        /** Last-Modified годится, только если он не менее чем на 60 секунд раньше заголовка Date. */
        fun capture(response: Response): HttpResumeIdentity? {
            val resource = response.request.url.toString()
            response.header("ETag")?.trim()?.takeIf(::strongTag)?.let {
                return HttpResumeIdentity("ETag", it, resource)
            }
            val lastModified = response.header("Last-Modified")?.trim()
            val generated = lastModified?.let(::httpDate)
            val served = response.header("Date")?.trim()?.let(::httpDate)
            // Weak W/ tags fail strongTag. For Last-Modified 12:00:00 and Date 12:00:59, adding 60
            // s gives 12:01:00, which is later than Date, so the result is null; Date 12:01:00
            // passes.
            if (lastModified == null || generated == null || served == null ||
                generated.plusSeconds(60) > served
            ) return null
            return HttpResumeIdentity("Last-Modified", lastModified, resource)
        }

        /**
         * Accepts only http(s) resources and exactly the ETag or Last-Modified header with a valid
         * value; the 60-second age check is not repeated here.
         */
        fun restored(header: String?, value: String?, resource: String?): HttpResumeIdentity? {
            if (value == null || resource == null ||
                !(resource.startsWith("http://") || resource.startsWith("https://"))
            ) return null
            val reusable = when (header) {
                "ETag" -> strongTag(value)
                "Last-Modified" -> httpDate(value) != null
                else -> false
            }
            return if (reusable && header != null) HttpResumeIdentity(header, value, resource) else null
        }

        /**
         * The inner characters may only be '!' or '#'..'~', which excludes quotes, spaces and
         * controls; an empty pair of quotes passes.
         */
        private fun strongTag(value: String): Boolean =
            value.length >= 2 && value.first() == '"' && value.last() == '"' &&
                value.substring(1, value.lastIndex).all { it == '!' || it in '#'..'~' }

        /**
         * Any text not in RFC 1123 format yields null.
         */
        private fun httpDate(value: String): Instant? = runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        }.getOrNull()
    }
}
