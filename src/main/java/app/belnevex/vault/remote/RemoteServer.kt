/*
 * Runs a small HTTP/1.1 server on the phone's local IPv4 address so that a browser on the same
 * network can browse, stream, upload and organise vault items, and read the device gallery if that
 * is shared. start binds the first free port, runs the accept loop on a cached pool and announces
 * the service over NSD; stop closes the advertisement, the sockets and the pool. Each connection
 * carries one request: its Host is checked, then route dispatches it, and every route except the
 * page and login needs the session token from a cookie or query parameter. Login checks a
 * six-digit code that expires after CODE_TTL_MS and changes after each success; MAX_FAILS wrong
 * codes stop the server. The code, event log, failure count, client set, settings and database
 * (written under mutationLock) are shared by all handler threads.
 */
package app.belnevex.vault.remote

import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import app.belnevex.vault.App
import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.gallery.GallerySource
import app.belnevex.vault.library.BestLogic
import app.belnevex.vault.library.ImportManager
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.library.StatsLogic
import app.belnevex.vault.library.isPhoto
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Collections
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reaches the database, vault, settings, assets and system services through the App; all server
 * state lives in the fields below and is shared by the handler threads.
 */
class RemoteServer(private val app: App) {

    /**
     * Source for the login codes.
     */
    private val rnd = SecureRandom()

    /**
     * Reading this may replace an expired code, so it is not a plain field read.
     */
    val code: String get() = currentCode()

    /** Одноразовый 6-значный код для входа: живёт [CODE_TTL_MS] и меняется после успешного входа. */
    val codeFlow = MutableStateFlow(newCode())
    /**
     * Measured with elapsedRealtime, which only moves forward, so changing the wall clock neither
     * extends nor shortens a code's life.
     */
    @Volatile private var codeIssued = SystemClock.elapsedRealtime()

    /**
     * nextInt(900_000) gives 0..899_999, so the result is always six digits, 100000..999999; for
     * example a draw of 23 gives "100023".
     */
    private fun newCode(): String = (100_000 + rnd.nextInt(900_000)).toString()

    /** Действующий код; если срок вышел, код сначала заменяется. */
    @Synchronized fun currentCode(): String {
        // Shares the instance monitor with rotateCode and the login block, so expiry and
        // replacement cannot interleave. Example: a code issued at 1_000 ms is replaced on the
        // first read after 601_000 ms.
        if (SystemClock.elapsedRealtime() - codeIssued > CODE_TTL_MS) rotateCode()
        return codeFlow.value
    }

    /** Новый код, отличный от прежнего. */
    @Synchronized private fun rotateCode() {
        // Redraws until the new code differs from the current one, so a rotation after login
        // always invalidates the code just used.
        var next = newCode(); while (next == codeFlow.value) next = newCode()
        // Resetting the issue time gives the new code a full TTL.
        codeFlow.value = next; codeIssued = SystemClock.elapsedRealtime()
    }

    /**
     * Both switches are read on every request, so changing them takes effect on the next request
     * without restarting.
     */
    @Volatile var shareVault = true
    @Volatile var shareGallery = false
    @Volatile var gallery: GallerySource? = null

    // Сессионный токен: выдаётся после входа по коду и хранится в cookie
    private val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "".format(it) }

    /** Журнал событий для экрана передачи, новые сверху. */
    val events = MutableStateFlow<List<String>>(emptyList())
    /** Причина закрытия доступа после [MAX_FAILS] неверных кодов. */
    val closed = MutableStateFlow<String?>(null)

    /**
     * Set by announce and cleared by stop.
     */
    private var advertisement: PhoneAdvertisement? = null

    /** Адрес, на котором открыт сервер; null, пока он не запущен. */
    @Volatile var boundHost: String? = null
        private set

    /**
     * Volatile because handler threads read it for the Host check and to refuse database writes
     * after stop.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Runs the accept loop, one task per client and the delayed stop after too many wrong codes.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Open client sockets: lets the accept loop enforce MAX_CLIENTS and lets stop close sockets
     * that are still blocked in reads.
     */
    private val clients = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    /**
     * Counts wrong codes from all clients together; nothing here resets it, so the limit covers
     * the whole life of this instance.
     */
    private val fails = AtomicInteger()
    /** Устройства, которые уже входили: о первом входе пишется событие в журнал. */
    private val clientsSeen = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Событие в начало журнала, не больше 50 строк. */
    private fun event(text: String) {
        // Retry loop: if another thread replaced the list between the read and compareAndSet, the
        // update is redone, so concurrent events are not lost. With 50 entries already present,
        // the oldest one drops out.
        while (true) {
            val old = events.value
            if (events.compareAndSet(old, (listOf(text) + old).take(50))) return
        }
    }

    @Throws(IOException::class)
    fun start(): String {
        // Fails before any port is tried when no suitable local address exists.
        val addr = wifiAddress() ?: throw IOException("")
        // Первый свободный порт из диапазона
        var sock: ServerSocket? = null
        // Tries the 21 ports 8765..8785 in order, bound only to that address with a backlog of 50;
        // a bind error is swallowed so the next port is tried, and sock stays null if all fail.
        for (p in 8765..8785) {
            sock = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(addr, p), 50) } }.getOrNull()
            if (sock != null) break
        }
        val ss = sock ?: throw IOException("Не удалось открыть порт для подключения")
        // Set before the accept loop starts, so a request that is already queued sees a port for
        // the Host check.
        server = ss
        boundHost = addr.hostAddress
        // The accept loop blocks, so it runs on the pool and start returns at once.
        pool.execute { acceptLoop(ss) }
        // Announces the port that was actually bound, not the start of the range.
        announce(ss.localPort)
        return "http://${addr.hostAddress}:${ss.localPort}"
    }

    /** Анонс сервиса через NSD. */
    private fun announce(port: Int) {
        // The two lambdas wrap NsdManager registration and unregistration; PhoneAdvertisement
        // decides when each runs.
        val advertisement = PhoneAdvertisement(
            { listener ->
                val info = NsdServiceInfo().apply {
                    // Uses at most 40 characters of the device model as the visible service name.
                    serviceName = Build.MODEL.take(40).ifBlank { "" }
                    serviceType = ""
                    this.port = port
                }
                app.getSystemService(NsdManager::class.java)!!.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            },
            { listener -> app.getSystemService(NsdManager::class.java)!!.unregisterService(listener) }
        )
        // The network may be null when none is found to hold the bound address.
        advertisement.ensureRegistered(announcementNetwork())
        this.advertisement = advertisement
    }

    /**
     * Registers again on whichever network currently holds boundHost; does nothing before start or
     * after stop.
     */
    internal fun ensureAnnouncement() { advertisement?.ensureRegistered(announcementNetwork()) }

    /** Сеть, которой принадлежит адрес сервера. */
    private fun announcementNetwork() = runCatching {
        // Null while the server is not running; any error during the lookup also gives null
        // through runCatching.
        boundHost?.let { host ->
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            // Picks the first network that has a link address whose text equals boundHost.
            connectivity.allNetworks.firstOrNull { network ->
                connectivity.getLinkProperties(network)?.linkAddresses?.any { it.address.hostAddress == host } == true
            }
        }
    }.getOrNull()

    /**
     * Closing the server socket makes accept throw and the loop return; closing client sockets
     * ends blocked reads; shutdownNow interrupts the remaining tasks. Clearing boundHost makes
     * hostAllowed reject anything still arriving.
     */
    fun stop() {
        advertisement?.stop(); advertisement = null
        runCatching { server?.close() }
        server = null
        boundHost = null
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        pool.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            // accept throws once stop has closed the socket, which ends the loop.
            val s = try { ss.accept() } catch (_: IOException) { return }
            // When MAX_CLIENTS sockets are open, for example a 33rd connection, it is closed with
            // no response.
            if (clients.size >= MAX_CLIENTS) { runCatching { s.close() }; continue }
            // Added before the task runs, so connections still waiting for a pool thread count
            // toward the limit.
            clients.add(s)
            // After shutdownNow, execute throws and the new socket is simply closed.
            try {
                pool.execute {
                    // All handler errors are swallowed here so that removal and close always run.
                    try { handle(s) } catch (_: Throwable) {}
                    clients.remove(s)
                    runCatching { s.close() }
                }
            } catch (t: Throwable) {
                // Пул уже остановлен
                runCatching { s.close() }
            }
        }
    }

    // HTTP

    private class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val input: InputStream,
        val from: String
    ) {
        /**
         * -1 when the header is missing or not a number; the header is looked up under its
         * lower-case name.
         */
        val length: Long get() = headers["content-length"]?.toLongOrNull() ?: -1
    }

    /**
     * Reads one byte at a time and maps each byte straight to a char, so non-ASCII bytes are not
     * decoded as UTF-8. Returns null only at end of stream with nothing read, returns a partial
     * last line as it stands and throws past 8192 characters.
     */
    private fun readLine(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd(*charArrayOf())
            sb.append(c.toChar())
            if (sb.length > 8192) throw IOException("line too long")
        }
    }

    /**
     * Each pair is split at its first '='; a pair with no '=' maps to an empty value, and
     * associate keeps the last value of a repeated key. Example: "code=123456" gives code →
     * "123456". Malformed percent escapes make URLDecoder throw, so callers catch errors.
     */
    private fun parseQuery(q: String): Map<String, String> = q.split(*charArrayOf()).filter { it.isNotEmpty() }
        .associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    @Throws(IOException::class)
    private fun handle(sock: Socket) {
        // A client silent for 60 seconds makes a read throw, which ends this handler.
        sock.soTimeout = 60_000
        // The request body is read later from this same buffered stream, so bytes buffered along
        // with the headers are not lost.
        val inp = BufferedInputStream(sock.getInputStream(), 16 * 1024)
        val raw = sock.getOutputStream()
        // Буфер ответа; помнит, началась ли уже отправка ответа
        val out = object : OutputStream() {
            // Everything is buffered, so nothing reaches the socket until a flush or a full
            // buffer.
            private val target = BufferedOutputStream(raw)
            // Becomes true on the first write; handle uses it to decide whether a 500 response can
            // still be sent.
            var responseStarted = false

            override fun write(b: Int) { responseStarted = true; target.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { responseStarted = true; target.write(b, off, len) }
            override fun flush() = target.flush()
        }
        // A connection that closes without sending anything gets no response.
        val requestLine = readLine(inp) ?: return
        val parts = requestLine.split(*charArrayOf())
        // A request line needs at least a method and a target.
        if (parts.size < 2) return

        // HttpHeaders.read pulls lines through readLine; an IOException, such as a header line
        // over 8192 characters, becomes a 400.
        val headers = try { HttpHeaders.read { readLine(inp) } } catch (_: IOException) {
            runCatching { json(out, 400, JSONObject().put("error", "неверные заголовки")); out.flush() }
            return
        }

        // Запросы с чужим Host отклоняются
        val hostHeader = headers["host"]
        // The Host must name the bound address exactly, alone or with the port; a request sent
        // under any other hostname, even one that resolves to this IP, gets 403.
        if (!hostAllowed(hostHeader, boundHost, server?.localPort ?: -1)) {
            runCatching { json(out, 403, JSONObject().put("error", "неверный адрес")); out.flush() }
            return
        }

        val rawTarget = parts[1]
        // Upper-casing lets "get" match the GET routes.
        val method = parts[0].uppercase()
        // The path is percent-decoded before routing, so ids in the path arrive decoded.
        val path = URLDecoder.decode(rawTarget.substringBefore('?'), "UTF-8")
        // A malformed query becomes an empty map instead of failing the request.
        val query = try { parseQuery(rawTarget.substringAfter('?', "")) } catch (_: Throwable) { emptyMap<String, String>() }
        // The remote IP, used in the event log and as the clientsSeen key.
        val from = sock.inetAddress?.hostAddress ?: "?"
        val r = Req(method, path, query, headers, inp, from)
        try {
            route(r, out)
        } catch (t: Throwable) {
            // Once header bytes have been written, nothing can be sent after them, so the error is
            // dropped; otherwise the exception message goes to the client in a 500.
            if (!out.responseStarted) runCatching { json(out, 500, JSONObject().put("error", t.message ?: "")) }
        }
        // Pushes out whatever is still buffered; the socket is closed afterwards by the accept
        // loop's task.
        runCatching { out.flush() }
    }

    /** Токен из cookie либо из параметра запроса. */
    private fun authorized(r: Req): Boolean {
        // The cookie is checked first and the query parameter only when no matching cookie is
        // found; with neither present the request is not authorised.
        val got = r.headers["cookie"]?.split(*charArrayOf())?.map { it.trim() }
            ?.firstOrNull { it.startsWith("") }?.substring(4)
            ?: r.query[""]
            ?: return false
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ.
        return MessageDigest.isEqual(got.toByteArray(), token.toByteArray())
    }

    // Маршруты

    @Throws(IOException::class)
    private fun route(r: Req, stream: OutputStream) = when {
        // Only this route and login are reachable without the token.
        r.method == "GET" && (r.path == "/" || r.path == "/index.html") -> page(stream)
        r.method == "POST" && r.path == "/api/login" -> login(r, stream)

        // Every branch below this line needs the token; a route moved above it becomes public.
        !authorized(r) -> json(stream, 401, JSONObject().put("error", "нужен вход"))

        // Reports the two sharing switches and fixed version values so the page can show what is
        // open.
        r.method == "GET" && r.path == "/api/scope" ->
            json(stream, 200, JSONObject().put("vault", shareVault).put("gallery", shareGallery)
                .put("version", "1.0.197").put("versionCode", 197))

        // Tested before the vault switch, so the gallery stays reachable when vault sharing is
        // off.
        r.path == "/api/gallery" || r.path.startsWith("") ->
            if (!shareGallery) json(stream, 403, JSONObject().put("error", "галерея не открыта на телефоне"))
            else galleryRoute(r, stream)

        else -> when {
            // Every remaining route, including uploads and writes, is refused while vault sharing
            // is off.
            !shareVault ->
                json(stream, 403, JSONObject().put("error", "хранилище не открыто на телефоне"))
            r.method == "GET" && r.path == "/api/lib" -> library(stream)
            // The id is the rest of the path after its fixed prefix.
            r.method == "GET" && r.path.startsWith("") ->
                thumb(r.path.substring(3), stream)
            (r.method == "GET" || r.method == "HEAD") && r.path.startsWith("") ->
                video(r, r.path.substring(3), stream)
            // The upload route takes PUT, unlike the other write routes, which take POST.
            r.method == "PUT" && r.path == "/api/upload" -> upload(r, stream)
            r.method == "POST" && r.path == "" -> favorite(r, stream)
            r.method == "POST" && r.path == "/api/folder" -> newFolder(r, stream)
            r.method == "POST" && r.path == "/api/set" -> setView(r, stream)
            r.method == "POST" && r.path == "/api/watch" -> watch(r, stream)
            r.method == "POST" && r.path == "/api/plan" -> plan(r, stream)
            else -> json(stream, 404, JSONObject().put("error", "нет такого адреса"))
        }
    }

    // Галерея: только чтение

    @Throws(IOException::class)
    private fun galleryRoute(r: Req, stream: OutputStream) {
        // 404 when sharing is on but no gallery source has been set.
        val g = gallery ?: return json(stream, 404, JSONObject().put("error", "галерея недоступна"))
        when {
            r.method == "GET" && r.path == "/api/gallery" -> {
                val items = JSONArray()
                // The whole list is built on each request from the source's current items.
                g.items().forEach { i ->
                    items.put(JSONObject().put("", i.id).put("video", i.video)
                        .put("name", i.name).put("date", i.date).put("", i.durMs)
                        .put("size", i.size).put("folder", i.folder)
                        .put("", i.w).put("", i.h))
                }
                // "full" carries the result of g.hasAccess().
                json(stream, 200, JSONObject().put("items", items).put("full", g.hasAccess()))
            }
            r.method == "GET" && r.path.startsWith("") -> {
                // The item id is the rest of the path after its fixed prefix.
                val i = g.find(r.path.substring(5))
                    ?: return json(stream, 404, JSONObject().put("error", "нет файла"))
                val t = g.thumb(i) ?: return json(stream, 404, JSONObject().put("error", "нет превью"))
                // Gallery thumbnails may be cached privately for an hour, while file bodies are
                // sent with no-store.
                bytes(stream, 200, "image/jpeg", t, listOf("Cache-Control: private, max-age=3600"))
            }
            (r.method == "GET" || r.method == "HEAD") && r.path.startsWith("") -> {
                val i = g.find(r.path.substring(5))
                    ?: return json(stream, 404, JSONObject().put("error", "нет файла"))
                // pfd and the FileInputStream are both closed by use once the response is written.
                val pfd = g.open(i) ?: return json(stream, 404, JSONObject().put("error", "не открывается"))
                pfd.use { FileInputStream(it.fileDescriptor).use { inp ->
                    val len = GalleryStreamReader.length(pfd.statSize, i.size)
                    val reader = GalleryStreamReader.fromFile(inp)
                    // Adds a download header only when the query flag is exactly "1".
                    val disposition = if (r.query[""] == "1") attachment(i.name) else null
                    serveGalleryStream(r, stream, len, i.mime, disposition, reader)
                } }
            }
            else -> json(stream, 404, JSONObject().put("error", "нет такого адреса"))
        }
    }

    /** При известной длине отдаёт диапазоны, иначе читает поток до конца без Content-Length. */
    @Throws(IOException::class)
    private fun serveGalleryStream(
        r: Req,
        stream: OutputStream,
        len: Long?,
        mime: String,
        disposition: String?,
        reader: GalleryStreamReader,
    ) {
        // With a known length, Range requests are answered through serveRange using reader's
        // positional read.
        len?.let { return serveRange(r, stream, it, mime, disposition) { offset, buf, n -> reader.read(offset, buf, n) } }

        val extra = buildList {
            add("Cache-Control: no-store")
            disposition?.let(::add)
        }
        // Length -1 leaves out Content-Length, so the body ends when the connection closes.
        head(stream, 200, mime, -1, extra)
        if (r.method == "HEAD") return

        // Sends the headers before what may be a long body.
        stream.flush()
        var offset = 0L
        val buf = ByteArray(256 * 1024)
        while (true) {
            // Reads sequentially from the running offset until the reader reports a negative
            // count.
            val n = reader.read(offset, buf, buf.size)
            if (n < 0) break
            stream.write(buf, 0, n)
            offset += n
        }
    }

    @Throws(IOException::class)
    private fun serveRange(
        r: Req,
        stream: OutputStream,
        len: Long,
        mime: String,
        disposition: String? = null,
        readAt: (offset: Long, buf: ByteArray, len: Int) -> Int,
    ) {
        val range = HttpByteRange.parse(r.headers["range"], len)
        if (range == null) {
            head(stream, 416, "text/plain", 0, listOf("Content-Range: bytes */$len")); return
        }
        val start = range.start
        val end = range.end
        val partial = range.partial
        val length = range.length
        val extra = buildList {
            add("Accept-Ranges: bytes")
            add("Cache-Control: no-store")
            // Example: for start 0, end 99 and len 1000 this sends "Content-Range: bytes
            // 0-99/1000" with status 206.
            if (partial) add("Content-Range: bytes $start-$end/$len")
            disposition?.let(::add)
        }
        head(stream, if (partial) 206 else 200, mime, length, extra)
        if (r.method == "HEAD") return

        stream.flush()
        val buf = ByteArray(256 * 1024)
        var offset = start
        // Each read is capped at the buffer size or the bytes left in the range: offset 0, end 99
        // gives n = 100. A short or failed read ends the loop, so the body can be shorter than the
        // Content-Length sent.
        while (offset <= end) {
            val n = minOf(buf.size.toLong(), end - offset + 1).toInt()
            val read = readAt(offset, buf, n)
            if (read <= 0) break
            stream.write(buf, 0, read)
            offset += read
        }
    }

    @Throws(IOException::class)
    private fun head(
        stream: OutputStream,
        code: Int,
        type: String,
        length: Long,
        extra: List<String> = emptyList(),
    ) {
        // Any code not listed, such as 500, gets the reason text "Error".
        val reason = when (code) {
            200 -> ""; 206 -> "Partial Content"; 400 -> "Bad Request"; 401 -> "Unauthorized"
            403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"
            413 -> "Payload Too Large"; 415 -> "Unsupported Media Type"; 416 -> "Range Not Satisfiable"
            else -> "Error"
        }
        val header = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            append("Content-Type: $type\r\n")
            // Отрицательная длина: заголовка нет, конец ответа — закрытие соединения
            if (length >= 0) append("Content-Length: $length\r\n")
            // Every response closes the connection, which matches one request per socket.
            append("Connection: close\r\n")
            append("X-Content-Type-Options: nosniff\r\n")
            append("Referrer-Policy: no-referrer\r\n")
            append("X-Frame-Options: DENY\r\n")
            extra.forEach { append(it).append("\r\n") }
            append("\r\n")
        }
        // The header text is encoded as UTF-8, the default of Kotlin's toByteArray.
        stream.write(header.toByteArray())
    }

    @Throws(IOException::class)
    private fun bytes(
        stream: OutputStream,
        code: Int,
        type: String,
        body: ByteArray,
        extra: List<String> = emptyList(),
    ) {
        // Content-Length comes from the array size, so the body must be complete before sending.
        head(stream, code, type, body.size.toLong(), extra)
        stream.write(body)
    }

    /**
     * Adds no-store to any extra headers, so JSON replies are never cached.
     */
    @Throws(IOException::class)
    private fun json(
        stream: OutputStream,
        code: Int,
        o: Any,
        extra: List<String> = emptyList(),
    ) = bytes(
        stream, code, "application/json; charset=utf-8", o.toString().toByteArray(),
        extra + "Cache-Control: no-store",
    )

    @Throws(IOException::class)
    private fun page(stream: OutputStream) {
        // The page is read from assets on each request rather than kept in memory.
        val body = app.assets.open("remote/index.html").use { it.readBytes() }
        bytes(stream, 200, "text/html; charset=utf-8", body, listOf(
            "Cache-Control: no-store",
            "Content-Security-Policy: default-src 'self'; img-src 'self' data:; " +
                "media-src 'self'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
                "connect-src 'self'; frame-ancestors 'none'",
        ))
    }

    // Эндпоинты

    @Throws(IOException::class)
    private fun readBody(r: Req, max: Int): String {
        // Needs a Content-Length no larger than max; a missing length (-1) or a larger one throws.
        // If the stream ends early, the bytes that did arrive are returned, decoded as UTF-8.
        val total = r.length
        if (total < 0 || total > max) throw IOException("")
        val length = total.toInt()
        val buf = ByteArray(length)
        var o = 0
        while (o < length) {
            val n = r.input.read(buf, o, length - o)
            if (n < 0) break
            o += n
        }
        return String(buf, 0, o, Charsets.UTF_8)
    }

    @Throws(IOException::class)
    private fun login(r: Req, stream: OutputStream) {
        // The body is read as a query string of at most 200 bytes; any failure gives an empty
        // string, which never matches a six-digit code.
        val got = runCatching { parseQuery(readBody(r, 200))["code"] }.getOrNull()?.trim().orEmpty()
        // -1: доступ закрыт, 0: код верный, иначе номер неверной попытки
        val bad = synchronized(this) {
            // Reading the count, comparing, rotating and counting happen in one monitor, so two
            // logins at once cannot both use the same code or skip a count. Example: with 4
            // failures already, a wrong code returns 5.
            if (fails.get() >= MAX_FAILS) -1
            else if (MessageDigest.isEqual(got.toByteArray(), currentCode().toByteArray())) 0.also { rotateCode() }
            else fails.incrementAndGet()
        }
        when {
            bad < 0 -> json(stream, 403, JSONObject().put("error", "доступ закрыт"))
            bad == 0 -> {
                // Logs only the first successful login from each address.
                if (clientsSeen.add(r.from)) event("Подключено устройство ${r.from}")
                // The token goes back both in the JSON body and as an HttpOnly, SameSite=Strict
                // cookie, so later requests can use either form.
                json(stream, 200, JSONObject().put("", true).put("", token),
                    listOf("Set-Cookie: ovi=$token; Path=/; HttpOnly; SameSite=Strict"))
            }
            else -> {
                event("Неверный код с ${r.from} (" + bad + "")
                json(stream, 401, JSONObject().put("error", "неверный код"))
                // Reaching MAX_FAILS records the reason in closed and stops the server 300 ms
                // later on a pool thread, after this 401 has been written.
                if (bad >= MAX_FAILS) {
                    closed.value = "Введено $MAX_FAILS неверных кодов, доступ закрыт. Открой экран заново, будет новый код."
                    // Остановка с задержкой, чтобы ответ успел уйти
                    pool.execute { Thread.sleep(300); stop() }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun library(stream: OutputStream) {
        val dao = app.dbHolder.get().dao()
        // Blocks the handler thread until the first emission of each flow or query.
        val vids = runBlocking { dao.videos().first() }
        val cols = runBlocking { loadCollections(dao) }
        // A tag load error leaves tags empty instead of failing the whole library response.
        val tagRows = try { runBlocking { loadTags(dao) } } catch (_: Throwable) { emptyList() }
        // Maps each video id to its list of tag strings.
        val tagsById = tagRows.groupBy({ it.videoId }, { it.tag })
        val videos = JSONArray().apply {
            // Newest items come first, by addedAt.
            vids.sortedByDescending { it.addedAt }.forEach { v ->
                put(JSONObject()
                    .put("", v.id).put("title", v.title).put("", v.durationMs)
                    .put("size", v.sizeBytes).put("", v.favorite)
                    .put("folder", v.collectionId ?: JSONObject.NULL)
                    .put("thumb", v.thumbId != null).put("added", v.addedAt)
                    .put("", v.originalName.substringAfterLast('.', "").lowercase())
                    .put("", v.width).put("", v.height)
                    .put("photo", v.isPhoto())
                    .put("pos", v.positionMs).put("last", v.lastPlayedAt)
                    .put("tags", JSONArray(tagsById[v.id].orEmpty())))
            }
        }
        val folders = JSONArray().apply {
            // Example: folders "b"(3), "A"(2), "a"(1) come out as "a"(1), "A"(2), "b"(3), because
            // names are compared lower-cased with id breaking ties.
            sortFolders(cols).forEach {
                put(JSONObject().put("", it.id).put("name", it.name))
            }
        }
        val s = app.settings
        val view = JSONObject()
            .put("thumbs", s.showThumbs)
            .put("blurControl", s.blurControl)
            .put("blur", s.blurControl && s.blurActive)
            .put("numbers", s.numberNames)
            .put("smartSec", s.smartSec).put("smartCount", s.smartCount)
            .put("smartSource", s.smartSource).put("smartAuto", s.smartAuto)
            .put("bestAuto", s.bestAuto)
        json(stream, 200, JSONObject().put("videos", videos).put("folders", folders).put("view", view))
    }

    private fun sortFolders(list: List<CollectionEntity>): List<CollectionEntity> =
        list.sortedWith(compareBy<CollectionEntity> { it.name.lowercase() }.thenBy { it.id })

    @Throws(IOException::class)
    private fun thumb(id: String, stream: OutputStream) {
        // Rows with deletedAt set count as missing, the same as unknown ids.
        val row = runBlocking { app.dbHolder.get().dao().byIds(listOf(id)) }.firstOrNull()
        val thumbId = row?.takeIf { it.deletedAt == null }?.thumbId
            ?: return json(stream, 404, JSONObject().put("error", "нет превью"))
        // The whole thumbnail is read into one array sized from the reader's length.
        val body = app.vault.openReader(thumbId).use { reader ->
            val out = ByteArray(reader.length.toInt())
            var done = 0
            while (done < out.size) {
                val n = reader.read(done.toLong(), out, done, out.size - done)
                if (n <= 0) break
                done += n
            }
            out
        }
        bytes(stream, 200, "image/jpeg", body, listOf("Cache-Control: private, max-age=3600"))
    }

    /**
     * Photo types are asked for first, then a fixed table of video extensions; anything else gets
     * application/octet-stream.
     */
    private fun mime(ext: String) = MediaFiles.photoMime(ext) ?: when (ext) {
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> ""
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        "3gp" -> "video/3gpp"
        "ts" -> "video/mp2t"
        else -> "application/octet-stream"
    }

    @Throws(IOException::class)
    private fun video(r: Req, id: String, stream: OutputStream) {
        // Deleted rows get 404, as in thumb.
        val item = runBlocking { app.dbHolder.get().dao().byIds(listOf(id)) }.firstOrNull()
            ?.takeIf { it.deletedAt == null }
            ?: return json(stream, 404, JSONObject().put("error", "нет видео"))
        val ext = item.originalName.substringAfterLast('.', "").lowercase()
        // The item's own id opens its vault content here, while thumb opens the separate thumbId.
        app.vault.openReader(id).use { f ->
            val total = f.length
            val range = HttpByteRange.parse(r.headers["range"], total)
            if (range == null) {
                return head(stream, 416, "text/plain", 0, listOf("Content-Range: bytes */$total"))
            }
            var offset = range.start
            val extra = buildList {
                add("Accept-Ranges: bytes")
                add("Cache-Control: no-store")
                if (range.partial) add("Content-Range: bytes ${range.start}-${range.end}/$total")
                if (r.query[""] == "1") {
                    var title = item.title
                    // Example: title "Trip" with extension mp4 becomes "Trip.mp4", while
                    // "trip.MP4" is left as it is because the check is case-insensitive.
                    if (ext.isNotEmpty() && !title.lowercase().endsWith(".$ext")) title = "$title.$ext"
                    add(attachment(title))
                }
            }
            head(stream, if (range.partial) 206 else 200, mime(ext), range.length, extra)
            if (r.method == "HEAD") return
            val buffer = ByteArray(256 * 1024)
            while (offset <= range.end) {
                // Each read is limited to the buffer size or what remains of the range, whichever
                // is smaller.
                val n = f.read(offset, buffer, 0, minOf(buffer.size.toLong(), range.end - offset + 1).toInt())
                if (n <= 0) break
                stream.write(buffer, 0, n)
                offset += n
            }
        }
    }

    @Throws(IOException::class)
    private fun upload(r: Req, stream: OutputStream) {
        // Falls back to "video" when no name is given, and keeps at most 120 characters after
        // substitution.
        val name = (r.query["name"] ?: "video").replace(Regex(""), "_").take(120)
        val ext = name.substringAfterLast('.', "").lowercase()
        // The extension must be in ImportManager.ALLOWED, otherwise the reply is 415.
        if (ext !in ImportManager.ALLOWED)
            return json(stream, 415, JSONObject().put("error", "не видео: .$ext"))

        val expected = r.length
        // A positive Content-Length is required; uploads of unknown length are rejected.
        if (expected <= 0) return json(stream, 400, JSONObject().put("error", "пустой файл"))

        // Запас свободного места 300 МБ
        if (expected > app.filesDir.usableSpace - 300L * 1024 * 1024)
            // Keeps 300 MB free: with 1 GB usable, any upload over about 700 MB gets 413.
            return json(stream, 413, JSONObject().put("error", "на телефоне не хватает места"))

        val collectionId = r.query["folder"]?.toLongOrNull()

        event("Получаю «" + name + "" + expected / 1_000_000 + "")

        // The SHA-256 is computed while the vault reads the body, so no second pass over the file
        // is needed.
        val digest = MessageDigest.getInstance("SHA-256")
        // Тело читается не дальше заявленной длины
        val limited = object : InputStream() {
            // Counts down from the declared length and reports end of stream once it is used up,
            // so reads never go past this request's body.
            private var left = expected

            override fun read(): Int {
                if (left <= 0) return -1
                val b = r.input.read()
                if (b >= 0) left--
                return b
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                val n = r.input.read(b, off, minOf(len.toLong(), left).toInt())
                if (n > 0) left -= n
                return n
            }
        }
        // The vault reads the counted, hashing stream and returns the new item's id and plain
        // size.
        val imported = app.vault.importFrom(DigestInputStream(limited, digest))

        // A size mismatch means the body ended early; the partly stored item is deleted.
        if (imported.plainSize != expected) {
            app.vault.delete(imported.id)
            event("" + name + "»: передача оборвалась")
            return json(stream, 400, JSONObject().put("error", "передача оборвалась"))
        }

        // The digest is complete only now, after the vault has read the whole stream.
        val hash = digest.digest().joinToString("") { "".format(it) }
        val dao = app.dbHolder.get().dao()
        // An existing item with the same hash makes the new copy be deleted, with a 409 naming the
        // existing title.
        runBlocking { findDuplicate(dao, hash) }?.let { dup ->
            app.vault.delete(imported.id)
            event("" + name + "»: такое видео уже есть")
            return json(stream, 409, JSONObject().put("error", "такое видео уже есть: ${dup.title}"))
        }

        // If registration fails, the stored content is deleted and the error message is sent with
        // 415.
        try {
            runBlocking {
                ImportManager(app).register(imported.id, name, imported.plainSize, hash, collectionId = collectionId)
            }
        } catch (e: Throwable) {
            app.vault.delete(imported.id)
            event("" + name + "" + e.message)
            return json(stream, 415, JSONObject().put("error", e.message ?: "не удалось добавить"))
        }
        event("Добавлено «" + name + "")
        json(stream, 200, JSONObject().put("", true))
    }

    @Throws(IOException::class)
    private fun favorite(r: Req, stream: OutputStream) {
        // The id is required; without it the reply is 400.
        val id = r.query[""] ?: return json(stream, 400, JSONObject().put("error", ""))
        val on = r.query[""] == "1"
        runBlocking {
            // mutationLock serialises this write with other database writers. After stop, check
            // throws IllegalStateException, which handle turns into a 500 with that message.
            app.dbHolder.mutationLock.withLock {
                // Сервер мог остановиться, пока ждали лок
                check(server != null) { "Передача остановлена" }
                app.dbHolder.get().dao().setFavorite(listOf(id), on)
            }
        }
        json(stream, 200, JSONObject().put("", true))
    }

    @Throws(IOException::class)
    private fun newFolder(r: Req, stream: OutputStream) {
        // Trimmed and cut to 40 characters before the first letter is upper-cased: " trips "
        // becomes "Trips". An existing folder with the same name is reused and its id returned.
        val raw = (r.query["name"] ?: "").trim().take(40)
        val name = raw.replaceFirstChar { it.uppercase() }
        if (name.isEmpty()) return json(stream, 400, JSONObject().put("error", "пустое название"))
        val id = runBlocking {
            app.dbHolder.mutationLock.withLock {
                check(server != null) { "Передача остановлена" }
                val dao = app.dbHolder.get().dao()
                dao.collectionIdByName(name) ?: dao.insertCollection(CollectionEntity(name = name))
            }
        }
        event("Папка «$name» создана с компьютера")
        json(stream, 200, JSONObject().put("", true).put("", id))
    }

    @Throws(IOException::class)
    private fun setView(r: Req, stream: OutputStream) {
        // Only keys that are present change settings; blur is applied only while blurControl is
        // enabled.
        r.query["numbers"]?.let { app.settings.numberNames = it == "1" }
        r.query["blur"]?.let { if (app.settings.blurControl) app.settings.blurActive = it == "1" }
        json(stream, 200, JSONObject().put("", true))
    }

    @Throws(IOException::class)
    private fun plan(r: Req, stream: OutputStream) {
        // Any kind other than "best" is treated as smart selection.
        val kind = r.query["kind"] ?: "smart"
        // auto is true unless the parameter is exactly "0".
        val auto = r.query["auto"] != "0"
        val dao = app.dbHolder.get().dao()
        val rnd = Random()
        val segs = if (kind == "best") {
            app.settings.bestAuto = auto
            runBlocking { loadSegments(dao, rnd) }
        } else {
            // Values from the query or settings are clamped and then saved: sec=900 becomes 600,
            // cnt=0 becomes 1.
            val sec = (r.query["sec"]?.toIntOrNull() ?: app.settings.smartSec).coerceIn(1, 600)
            val per = (r.query["cnt"]?.toIntOrNull() ?: app.settings.smartCount).coerceIn(1, 20)
            val source = r.query["src"]?.toIntOrNull() ?: 0
            app.settings.smartSec = sec
            app.settings.smartCount = per
            app.settings.smartAuto = auto
            // Saved clamped to 0..1, but only a raw value of 1 turns on the id filter below.
            app.settings.smartSource = source.coerceIn(0, 1)
            // Тело запроса: выбранные id через запятую
            val body = runCatching { readBody(r, 2_000_000) }.getOrDefault("")
            val ids = body.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            var candidates = runBlocking { loadAllVideos(dao) }
            // The list is narrowed to the posted ids only when source is 1 and at least one id was
            // sent.
            if (source == 1 && ids.isNotEmpty()) candidates = candidates.filter { it.id in ids }
            runBlocking { loadSmartSegments(candidates, dao, sec, per, rnd) }
        }
        val array = JSONArray().apply {
            segs.forEach { seg ->
                val v = seg.video
                put(JSONObject()
                    .put("", v.id).put("title", v.title)
                    .put("start", seg.startMs).put("end", seg.endMs)
                    .put("", v.durationMs)
                    .put("", v.originalName.substringAfterLast('.', "").lowercase())
                    .put("thumb", v.thumbId != null))
            }
        }
        // Logs how many segments were chosen for either kind.
        event(if (kind == "best") "Включить лучшее: ${segs.size} моментов"
        else "Умный подбор: ${segs.size} моментов")
        json(stream, 200, JSONObject().put("segments", array).put("auto", auto))
    }

    /** Позиция просмотра и статистика просмотров. */
    @Throws(IOException::class)
    private fun watch(r: Req, stream: OutputStream) {
        val id = r.query[""] ?: return json(stream, 400, JSONObject().put("error", ""))
        // -1 when pos is absent or not a number, which skips both the position save and the heat
        // update.
        val pos = r.query["pos"]?.toLongOrNull() ?: -1
        // Watched time is clamped to 0..60_000 ms per request, so one call adds at most a minute.
        val watchedMs = (r.query[""]?.toLongOrNull() ?: 0).coerceIn(0, 60_000)
        runBlocking {
            app.dbHolder.mutationLock.withLock {
                check(server != null) { "Передача остановлена" }
                val dao = app.dbHolder.get().dao()
                // Database errors inside are swallowed, so the client gets ok even when nothing
                // was written.
                runCatching {
                    // keep=1 leaves the saved position unchanged but still counts the watched
                    // time.
                    if (pos >= 0 && r.query["keep"] != "1")
                        dao.savePosition(id, pos, System.currentTimeMillis())
                    if (watchedMs > 0) {
                        // Watch time is filed under today's local date key.
                        val day = StatsLogic.dayKey(LocalDate.now())
                        dao.ensureWatch(day, id)
                        dao.addWatch(day, id, watchedMs)
                        if (pos >= 0) {
                            // Ячейки по 5 секунд
                            val bin = (pos / BestLogic.BUCKET_MS).toInt()
                            dao.ensureHeat(id, bin)
                            dao.addHeat(id, bin, watchedMs)
                        }
                    }
                }
            }
        }
        json(stream, 200, JSONObject().put("", true))
    }

    companion object {
        /**
         * Ten minutes.
         */
        const val CODE_TTL_MS = 600_000L
        /**
         * Open connections beyond this are closed as soon as they are accepted.
         */
        private const val MAX_CLIENTS = 32
        /**
         * Wrong codes allowed before access closes.
         */
        private const val MAX_FAILS = 5

        fun hostAllowed(header: String?, bound: String?, port: Int): Boolean {
            if (header == null || bound == null) return false
            val h = header.trim().lowercase()
            return h == bound || h == "$bound:$port"
        }

        /** Заголовок Content-Disposition: ASCII-имя и то же имя в кодировке UTF-8. */
        fun attachment(name: String): String {
            // A blank result falls back to "file".
            val clean = name.replace(Regex(""), "_").ifBlank { "file" }
            // The quoted ASCII name has control and non-ASCII characters replaced: "é.mp4" becomes
            // "_.mp4".
            val safe = clean.map { if (it < ' ' || it >= '\u007f') '_' else it }.joinToString("")
            // URLEncoder turns spaces into '+', so they are changed to %20 for filename*; "é.mp4"
            // becomes "%C3%A9.mp4".
            val encoded = URLEncoder.encode(clean, "UTF-8").replace("+", "%20")
            return "Content-Disposition: attachment; filename=\"$safe\"; filename*=UTF-8''$encoded"
        }

        /** Первый локальный IPv4-адрес на подходящем поднятом интерфейсе. */
        fun wifiAddress(): InetAddress? {
            // Returns null when interfaces cannot be listed.
            val nics = try { NetworkInterface.getNetworkInterfaces()?.toList() } catch (_: Throwable) { null }
                ?: return null
            return nics
                .filter {
                    // Interfaces whose state queries throw are excluded, as are those whose names
                    // start with the listed prefixes, such as rmnet, ppp and dummy.
                    runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) &&
                        !it.name.startsWith("rmnet") && !it.name.startsWith("") &&
                        !it.name.startsWith("") && !it.name.startsWith("ppp") &&
                        !it.name.startsWith("") && !it.name.startsWith("dummy")
                }
                .sortedBy { it.index }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .firstOrNull()
        }
    }
}
