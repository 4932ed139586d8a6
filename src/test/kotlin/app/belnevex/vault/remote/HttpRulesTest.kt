package app.belnevex.vault.remote

import java.io.EOFException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpRulesTest {

    @Test
    fun oneRangeIsPartialAndRangesOutsideTheFileAreRefused() {
        // 206 with "Content-Range: bytes 100-199/1000".
        assertEquals(HttpByteRange(100, 199, true), HttpByteRange.parse("bytes=100-199", 1000))
        assertEquals(100L, HttpByteRange.parse("bytes=100-199", 1000)!!.length)
        // No header: the whole file with 200; an open end and a suffix stop at the last byte.
        assertEquals(HttpByteRange(0, 999, false), HttpByteRange.parse(null, 1000))
        assertEquals(HttpByteRange(900, 999, true), HttpByteRange.parse("bytes=900-5000", 1000))
        assertEquals(HttpByteRange(0, 299, true), HttpByteRange.parse("bytes=-500", 300))
        // 416: start at or past the end, reversed, zero suffix, several ranges, empty file.
        assertNull(HttpByteRange.parse("bytes=1000-", 1000))
        assertNull(HttpByteRange.parse("bytes=5-2", 10))
        assertNull(HttpByteRange.parse("bytes=-0", 10))
        assertNull(HttpByteRange.parse("bytes=0-1,4-5", 10))
        assertNull(HttpByteRange.parse("bytes=0-", 0))
    }

    private fun lines(vararg l: String): () -> String? { val it = l.iterator(); return { if (it.hasNext()) it.next() else null } }

    @Test
    fun headersAreLowerCasedAndBoundedInCountAndSize() {
        val h = HttpHeaders.read(lines("Host: 10.0.0.2:8765", "no colon here", "RANGE: bytes=0-", "range: bytes=5-", ""))
        assertEquals(mapOf("host" to "10.0.0.2:8765", "range" to "bytes=5-"), h)
        assertEquals(64, HttpHeaders.read(lines(*Array(64) { "X-$it: 1" }, "")).size)
        assertThrows(IOException::class.java) { HttpHeaders.read(lines(*Array(65) { "X-$it: 1" }, "")) }
        assertThrows(IOException::class.java) { HttpHeaders.read(lines("X-Big: " + "a".repeat(64 * 1024), "")) }
        // The connection ended before the blank line.
        assertThrows(EOFException::class.java) { HttpHeaders.read(lines("Host: a")) }
    }
}
