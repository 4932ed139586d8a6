/*
 * Checks a server's partial-response range and reads response bodies up to a byte limit.
 */
package app.belnevex.vault.download

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Response/range rules. */
object DownloadResponse {
    /**
     * The range is inclusive at both ends, so 0-99 gives length 100.
     */
    data class Part(val first: Long, val last: Long, val total: Long) { val length: Long get() = last - first + 1 }

    /**
     * A partial response's total wins; otherwise a negative content length such as -1 becomes 0.
     */
    fun freshTotal(contentLength: Long, partial: Part?): Long = partial?.total ?: contentLength.coerceAtLeast(0L)

    @Throws(IOException::class)
    fun part(header: String?, first: Long, last: Long? = null, expectedTotal: Long? = null): Part {
        // The whole trimmed header must match; a null header becomes empty and fails.
        val m = Regex("bytes (\\d+)-(\\d+)/(\\d+)", RegexOption.IGNORE_CASE).matchEntire(header?.trim().orEmpty())
            ?: throw IOException("Некорректный диапазон ответа сервера")
        // toLongOrNull rejects numbers too large for Long.
        val v = m.groupValues.drop(1).map { it.toLongOrNull() ?: throw IOException("Некорректный диапазон ответа сервера") }
        val r = Part(v[0], v[1], v[2])
        // The start must equal the requested offset, and the end must stay below the total.
        if (r.first != first || r.last < r.first || r.last >= r.total || last != null && r.last != last || expectedTotal != null && r.total != expectedTotal)
            throw IOException("Сервер вернул другую часть файла")
        return r
    }

    @Throws(IOException::class)
    fun readBounded(input: InputStream, limit: Int): ByteArray {
        require(limit >= 0)
        val out = ByteArrayOutputStream(minOf(limit, 64 * 1024))
        val b = ByteArray(16 * 1024)
        while (true) {
            // Ask for one byte past the limit so an oversized response is detected
            val n = input.read(b, 0, minOf(b.size.toLong(), limit.toLong() - out.size() + 1L).toInt())
            if (n < 0) return out.toByteArray()
            // With a limit of 10 and nothing read yet, 11 bytes are requested, and reading all 11
            // throws.
            if (n > limit - out.size()) throw IOException("Ответ сервера слишком большой")
            out.write(b, 0, n)
        }
    }
}
