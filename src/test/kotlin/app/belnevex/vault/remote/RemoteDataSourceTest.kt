/*
 * Pairs RemoteDataSource with a RemoteClient pointed at a local ServerSocket. Each request is
 * served by a background thread that reads the request headers into request and writes one fixed
 * response. The tests check the Range header sent and the bytes read. They also check how the
 * source handles a body starting at another offset and a 416 answer. Each test joins the server
 * thread before reading request, so the recorded lines are complete.
 */
package app.belnevex.vault.remote

import androidx.media3.common.C
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RemoteDataSource against a one-answer HTTP server that the test opens on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RemoteDataSourceTest {
    /**
     * Byte i is i*7 cut to a byte, so any slice can be compared with copyOfRange over the same
     * bounds.
     */
    private val file = ByteArray(1000) { (it * 7).toByte() }
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val client = RemoteClient("127.0.0.1", server.localPort)
    /**
     * Written by the server thread and read by the test after join.
     */
    @Volatile private var request: List<String> = emptyList()

    /** Answers the next request with [status], the given Content-Range and the file's bytes [from]..[to]. */
    private fun answer(status: Int, contentRange: String, from: Int, to: Int) = Thread {
        // accept blocks until the source connects, which is why the thread is started before open
        // is called.
        server.accept().use { s ->
            val inp = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            // Reads header lines up to the blank line that ends them and nothing after.
            request = generateSequence { inp.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            val body = file.copyOfRange(from, to)
            s.getOutputStream().apply {
                // Content-Length is the length of the slice, so from and to (end exclusive) decide
                // how many body bytes follow the headers.
                write(("HTTP/1.1 $status X\r\nContent-Range: $contentRange\r\nContent-Length: ${body.size}\r\n" +
                    "Connection: close\r\n\r\n").toByteArray())
                write(body); flush()
            }
        }
    }.apply { start() }

    @After fun close() = server.close()

    @Test
    fun asksForTheRangeAndReadsItToTheEnd() {
        val t = answer(206, "bytes 100-149/1000", 100, 150)
        val source = RemoteDataSource(client)
        // Position 100 and length 50 become Range: bytes=100-149, the last byte being 100+50-1.
        assertEquals(50L, source.open(DataSpec(RemoteClient.uriFor("abc"), 100, 50)))
        val got = ByteArray(50)
        var n = 0
        while (n < 50) n += source.read(got, n, 50 - n)
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(1), 0, 1))
        source.close(); t.join()
        assertArrayEquals(file.copyOfRange(100, 150), got)
        // uriFor("abc") leads to the path /v/abc, and the id g:p1 in the next test leads to
        // /g/f/p1.
        assertEquals("GET /v/abc HTTP/1.1", request[0])
        assertEquals(true, "Range: bytes=100-149" in request)
        assertEquals(true, "Host: 127.0.0.1:${server.localPort}" in request)
    }

    @Test
    fun refusesABodyThatStartsElsewhere() {
        val t = answer(206, "bytes 0-49/1000", 0, 50)
        // The server says bytes 0-49 while 100 was asked, so open throws an IOException with the
        // message asserted below.
        val e = assertThrows(IOException::class.java) { RemoteDataSource(client).open(DataSpec(RemoteClient.uriFor("g:p1"), 100, 50)) }
        t.join()
        assertEquals("Телефон вернул другой участок файла", e.message)
        assertEquals("GET /g/f/p1 HTTP/1.1", request[0])
    }

    @Test
    fun rangeRefusedAtTheEndIsAnEmptyReadAndElsewhereAnError() {
        var t = answer(416, "bytes */1000", 0, 0)
        val source = RemoteDataSource(client)
        assertEquals(0L, source.open(DataSpec(RemoteClient.uriFor("abc"), 1000, C.LENGTH_UNSET.toLong())))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(1), 0, 1))
        source.close(); t.join()
        assertEquals(true, "Range: bytes=1000-" in request)
        // A new server thread is needed, since each one answers a single connection.
        t = answer(416, "bytes */1000", 0, 0)
        val e = assertThrows(DataSourceException::class.java) { RemoteDataSource(client).open(DataSpec(RemoteClient.uriFor("abc"), 1200, 10)) }
        t.join()
        assertEquals(DataSourceException.POSITION_OUT_OF_RANGE, e.reason)
    }
}
