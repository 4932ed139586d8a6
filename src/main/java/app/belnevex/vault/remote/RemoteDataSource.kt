/*
 * Streams a remote file into a media3 player through the DataSource contract. open builds an HTTP
 * Range request from the DataSpec, sends it through the shared client, and checks the status and
 * content-range. It then stores the response and sets remaining. read drains the response body
 * until remaining reaches zero or the body ends. close releases the response and reports the end
 * of the transfer only if open succeeded.
 */
package app.belnevex.vault.remote

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.IOException
import java.net.URLEncoder

/**
 * Стриминг файлов с телефона прямо в плеер. Плеер зовёт
 * open/read/close, запрос идёт с http-заголовком Range (перемотка/seek).
 */
class RemoteDataSource(private val client: RemoteClient) : BaseDataSource(true) {

    private var uri: Uri? = null
    private var resp: RemoteClient.Resp? = null
    /**
     * Bytes still allowed to be read: 0 makes read report end of input, and C.LENGTH_UNSET (-1)
     * means read until the body ends.
     */
    private var remaining = 0L // -1 = до конца
    /**
     * Set only after open succeeds, so a failed open never leads close to call transferEnded.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        val name = dataSpec.uri.lastPathSegment ?: throw IOException("нет адреса")
        transferInitializing(dataSpec)
        val start = dataSpec.position
        // Position 100 with length 50 gives "bytes=100-149", and with an unset length it gives
        // "bytes=100-".
        val rangeHeader = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            "bytes=$start-${start + dataSpec.length - 1}"
        } else {
            "bytes=$start-"
        }
        // A name prefixed with "g:" is requested under /g/f/ with the prefix stripped, and any
        // other name goes under /v/, URL-encoded in both cases.
        val path = if (name.startsWith("g:")) {
            "/g/f/" + URLEncoder.encode(name.removePrefix("g:"), "UTF-8")
        } else {
            "/v/" + URLEncoder.encode(name, "UTF-8")
        }
        val r = client.request(
            "GET",
            path,
            extra = mapOf("Range" to rangeHeader),
            timeoutMs = 30000,
        )
        try {
            when {
                r.code == 401 -> throw RemoteClient.NotAuthorized()
                r.code == 416 -> {
                    val total = r.headers["content-range"]?.substringAfter("*/")?.toLongOrNull()
                    if (total == null || total != start) {
                        throw DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE)
                    }
                    remaining = 0L
                }
                r.code != 200 && r.code != 206 -> {
                    throw RemoteClient.HttpError(r.code, "Телефон ответил ${r.code}")
                }
                else -> {
                    // A 206 must begin where requested, so "bytes 0-999/1000" fails for start 100,
                    // while a missing header passes.
                    if (r.code == 206) {
                        val actualStart = r.headers["content-range"]
                            ?.substringAfter("bytes ")
                            ?.substringBefore('-')
                            ?.toLongOrNull()
                        if (actualStart != null && actualStart != start) {
                            throw IOException("Телефон вернул другой участок файла")
                        }
                    }
                    // Ответ 200 пришёл с начала файла: пропускаем байты до нужной позиции
                    if (r.code == 200 && start > 0) {
                        var toSkip = start
                        while (toSkip > 0) {
                            // skip may return 0 without reaching the end, so a single read tells a
                            // stall apart from end of file.
                            val skipped = r.body.skip(toSkip)
                            if (skipped > 0L) {
                                toSkip -= skipped
                                continue
                            }
                            if (r.body.read() < 0) {
                                throw EOFException("Файл закончился до выбранной позиции")
                            }
                            toSkip -= 1
                        }
                    }
                    // A 200 counts its length from byte 0, so length 1000 with start 100 leaves
                    // 900, while a 206 length already covers only the range.
                    remaining = when {
                        r.length < 0L -> C.LENGTH_UNSET.toLong()
                        r.code == 200 -> (r.length - start).coerceAtLeast(0L)
                        else -> r.length.coerceAtLeast(0L)
                    }
                    // Caps the result at the requested length, for example 900 available with 50
                    // requested gives 50.
                    if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                        remaining = if (remaining < 0) {
                            dataSpec.length
                        } else {
                            minOf(remaining, dataSpec.length)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The response is closed before rethrowing because resp is never set on failure and
            // close could not release it.
            r.close()
            throw e
        }
        resp = r
        uri = dataSpec.uri
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val s = resp ?: throw IOException("закрыто")
        // With an unknown length the caller's length is read as is.
        val toRead = if (remaining > 0) minOf(length.toLong(), remaining).toInt() else length
        val n = s.body.read(buffer, offset, toRead)
        if (n < 0) {
            // A body that ends early is an error only while bytes are still expected.
            if (remaining > 0) throw EOFException("Передача файла прервалась")
            return C.RESULT_END_OF_INPUT
        }
        if (remaining > 0) remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri() = uri

    override fun close() {
        // finally clears the state and ends the transfer even if closing the response throws.
        try {
            resp?.close()
        } finally {
            resp = null
            uri = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    class Factory(private val client: RemoteClient) : DataSource.Factory {
        /**
         * Each call returns a new instance that shares one client.
         */
        override fun createDataSource(): DataSource = RemoteDataSource(client)
    }
}
