/*
 * Speaks HTTP/1.1 over a plain TCP socket to a phone, opening a new connection for every call and
 * sending Connection: close. request writes the request line, the headers (including the session
 * cookie taken from token) and an optional form body. It then parses the status line and headers
 * and returns a Resp whose body stream is capped at Content-Length when the reply gives one. json
 * adds status checks and JSON parsing on top of request, and the endpoint methods build their
 * paths on it. login fills token and scope fills the peer version fields; these fields are
 * volatile so values written on one thread are seen on others.
 */
package app.belnevex.vault.remote

import android.net.Uri

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder

import org.json.JSONObject

/**
 * HTTP-клиент телефона поверх сырого TCP: каждый вызов — свежее соединение (Connection: close).
 */
class RemoteClient(val host: String, val port: Int) {
    /**
     * Session value sent as the ovi cookie on every request once set; null means no Cookie header
     * is sent.
     */
    @Volatile var token: String? = null
    /** Версия приложения на телефоне (из /api/scope); null, пока не получена. */
    @Volatile var peerVersion: String? = null
    /**
     * Version code from the last scope call; stays 0 until then, and becomes 0 when the reply
     * lacks it.
     */
    @Volatile var peerVersionCode = 0

    /**
     * Thrown by json for a 401 reply; login catches it and returns false.
     */
    class NotAuthorized : IOException("нужен вход")
    /**
     * status holds the HTTP code; message is the server's error text or a generic fallback.
     */
    class HttpError(val status: Int, message: String) : IOException(message)

    /** Ответ: статус, заголовки и поток тела; close() закрывает сокет. */
    class Resp(
        val code: Int,
        val headers: Map<String, String>,
        val length: Long,      // -1 → body до конца соединения
        val body: InputStream,
        private val sock: Socket,
    ) : Closeable {
        /** Тело целиком: ровно length байт, если длина известна, иначе до EOF; больше max — IOException. */
        fun bytes(max: Int = 32 shl 20): ByteArray {
            // A negative max is rejected with IllegalArgumentException.
            require(max >= 0)
            // A known length over the cap fails before any allocation, so a huge Content-Length
            // never allocates a huge array.
            if (length > max.toLong()) throw IOException("")
            if (length >= 0) {
                val arr = ByteArray(length.toInt())
                var off = 0
                // Loops until exactly length bytes are in; for example, 10000 bytes may arrive as
                // reads of 8192 and then 1808.
                while (off < length.toInt()) {
                    val n = body.read(arr, off, length.toInt() - off)
                    if (n < 0) throw EOFException("Передача файла прервалась")
                    // A zero-byte read would loop forever, so a single-byte read is used instead;
                    // it either blocks for data or reports EOF.
                    if (n == 0) {
                        val b = body.read()
                        if (b < 0) throw EOFException("Передача файла прервалась")
                        arr[off] = b.toByte(); off++
                    } else off += n
                }
                return arr
            }
            val buf = ByteArrayOutputStream()
            val tmp = ByteArray(8192)
            while (true) {
                // Asks for at most one byte beyond the remaining budget, so an oversized body is
                // detected rather than silently cut off. Example: with max=10 and 8 bytes
                // buffered, it reads min(8192, 3)=3 bytes.
                val n = body.read(tmp, 0, minOf(tmp.size.toLong(), max - buf.size() + 1L).toInt())
                if (n < 0) break
                // If that extra byte arrives, the total would exceed max and the read fails.
                if (n > max - buf.size()) throw IOException("")
                buf.write(tmp, 0, n)
            }
            return buf.toByteArray()
        }

        override fun close() {
            // Closing the socket also ends the body stream; errors from close are swallowed.
            runCatching { sock.close() }
        }
    }

    /**
     * Reads bytes up to LF, turning each byte into one char, and strips a trailing CR.
     */
    private fun readLine(inp: InputStream): String = buildString {
        while (true) {
            val b = inp.read()
            if (b < 0) break
            if (b == '\n'.code) return toString().trimEnd('\r')
            // Caps a line at 8192 chars, so a reply without newlines cannot grow the buffer
            // without limit.
            append(b.toChar()); if (length > 8192) throw IOException("bad response")
        }
        // EOF before any byte means the peer closed; EOF after some bytes returns the partial
        // line.
        if (isEmpty()) throw IOException("Телефон закрыл соединение")
    }

    /** Сырой обмен (каждый вызов — свой сокет, его закрывает Resp). */
    fun request(
        method: String, path: String, body: ByteArray? = null,
        extra: Map<String, String> = emptyMap(), timeoutMs: Int = 15000
    ): Resp {
        val sock = Socket()
        try {
            // 5 s connect timeout; timeoutMs then bounds each blocking read, not the whole
            // exchange.
            sock.connect(InetSocketAddress(host, port), 5000)
            sock.soTimeout = timeoutMs
            sock.tcpNoDelay = true
            val out = BufferedOutputStream(sock.getOutputStream())
            val req = buildString {
                append("${method} $path HTTP/1.1\r\nHost: $host:$port\r\nConnection: close\r\n")
                token?.let { append("Cookie: ovi=$it\r\n") }
                for ((k, v) in extra) append("$k: $v\r\n")
                // A body is always sent as form-encoded with its byte length; a POST without a
                // body still sends Content-Length: 0.
                if (body != null) append("Content-Type: application/x-www-form-urlencoded\r\n")
                    .append("Content-Length: ${body.size}\r\n")
                else if (method == "POST") append("Content-Length: 0\r\n")
                append("\r\n")
            }.toByteArray(Charsets.UTF_8)
            out.write(req)
            body?.let { out.write(it) }
            out.flush()
            val inp = BufferedInputStream(sock.getInputStream(), 65536)
            // Takes the second space-separated token of the status line, so "HTTP/1.1 404 Not
            // Found" gives 404.
            val status = readLine(inp).split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("bad status")
            val headers = HttpHeaders.read { readLine(inp) }
            val length = headers["content-length"]?.toLongOrNull() ?: -1L
            // Ограничивает чтение тела ровно Content-Length байтами.
            val bounded = if (length < 0) inp else object : InputStream() {
                var left = length
                override fun read(): Int {
                    if (left <= 0) return -1
                    val v = inp.read(); if (v >= 0) left -= 1; return v
                }
                override fun read(dst: ByteArray, off: Int, len: Int): Int {
                    if (left <= 0) return -1
                    // len is clamped to left, so reads never go past the declared body length.
                    val n = inp.read(dst, off, minOf(len.toLong(), left).toInt())
                    if (n > 0) left -= n; return n
                }
            }
            return Resp(status, headers, length, bounded, sock)
        } catch (e: Throwable) {
            // No Resp owns the socket yet, so it is closed here; non-IO throwables are wrapped so
            // callers see only IOException.
            runCatching { sock.close() }
            throw if (e is IOException) e else IOException(e)
        }
    }

    /** Запрос с JSON-ответом: 401 → NotAuthorized, прочие коды вне 2xx → HttpError. */
    private fun json(method: String, path: String, body: String? = null, timeoutMs: Int = 15000): JSONObject =
        request(method, path, body?.toByteArray(Charsets.UTF_8), timeoutMs = timeoutMs).use { r ->
            val text = String(r.bytes(), Charsets.UTF_8)
            // The body is read in full before the status checks, so the error text can be taken
            // from it.
            when {
                r.code == 401 -> throw NotAuthorized()
                r.code !in 200..299 -> {
                    // Uses the JSON "error" field when it is present and non-blank, otherwise a
                    // message with the status code.
                    throw HttpError(
                        r.code,
                        runCatching { JSONObject(text).optString("error") }.getOrNull().takeIf { !it.isNullOrBlank() }
                            ?: "Телефон ответил ${r.code}"
                    )
                }
            }
            // A 2xx body must be valid JSON, otherwise JSONException propagates.
            JSONObject(text)
        }

    fun login(code: String): Boolean {
        return try {
            val j = json("POST", "/api/login", "code=$code")
            token = j.optString("").ifBlank { null }
            // True only when a non-blank token came back; a 401 yields false and other errors
            // propagate.
            token != null
        } catch (_: NotAuthorized) {
            false
        }
    }

    fun library(): JSONObject = json("GET", "/api/lib")

    /**
     * Also records the peer's version name (null if blank) and version code.
     */
    fun scope(): JSONObject = json("GET", "/api/scope").also {
        peerVersion = it.optString("version").ifBlank { null }
        peerVersionCode = it.optInt("versionCode")
    }

    /** Каталог файлов телефона. */
    fun gallery(): JSONObject = json("GET", "/api/gallery")

    /** Файл целиком; null при ошибке или ответе не 200. */
    fun galleryFile(id: String, max: Int = 64 shl 20): ByteArray? = runCatching {
        // 60 s read timeout and a 64 MiB default cap; any failure, including an over-cap body,
        // becomes null.
        request("GET", "${GALLERY}${enc(id)}", timeoutMs = 60000).use { if (it.code == 200) it.bytes(max) else null }
    }.getOrNull()

    companion object {
        const val GALLERY = ""
        const val SERVICE_TYPE = ""

        /** URI удалённого файла по его id. */
        fun uriFor(id: String) = Uri.parse("ovi-remote:///$id")
    }

    /** Обложка целиком; null при ошибке или ответе не 200. */
    fun thumb(id: String): ByteArray? = runCatching {
        val path = if (id.startsWith("")) "${GALLERY}${enc(id.removePrefix(""))}"
            else "${GALLERY}${enc(id)}"
        // Thumbnails are capped at 2,000,000 bytes and use the default 15 s timeout.
        request("GET", path).use { if (it.code == 200) it.bytes(2_000_000) else null }
    }.getOrNull()

    /** Отметка избранного → ответ с новым состоянием. */
    fun favorite(id: String, on: Boolean): JSONObject =
        json("POST", "${GALLERY}${enc(id)}${if (on) 1 else 0}")

    /** Переключает настройку вида key. */
    fun setView(key: String, on: Boolean): JSONObject =
        json("POST", "/api/set?$key=${if (on) 1 else 0}")

    /** Отчёт о просмотре; keepPosition добавляет keep=1. Ошибка возвращается в Result. */
    fun watch(id: String, posMs: Long, ms: Long, keepPosition: Boolean = false): Result<JSONObject> = runCatching {
        // Errors come back inside the Result instead of being thrown.
        json("POST", "/api/watch?id=${enc(id)}&pos=$posMs$ms${if (keepPosition) "&keep=1" else ""}")
    }

    /** План обработки для списка id; таймаут 60 с. */
    fun plan(kind: String, sec: Int, cnt: Int, src: Int, auto: Boolean, ids: List<String>): JSONObject =
        json("POST", "/api/plan?kind=$kind&sec=$sec&cnt=$cnt&src=$src&auto=${if (auto) 1 else 0}", ids.joinToString(","), 60000)

    /**
     * Form encoding, so spaces become '+' and other reserved characters become percent escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
