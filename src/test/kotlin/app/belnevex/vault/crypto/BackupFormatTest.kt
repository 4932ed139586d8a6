/*
 * Round-trips an encrypted backup through BackupFormat.Writer and BackupFormat.Reader: one small
 * entry given as bytes and one 150,000-byte entry given as a length plus a stream. Entries must
 * come back in write order, and next() returns null after the last one. A wrong password is
 * expected to fail at the first next() call, not when the Reader is built.
 */
package app.belnevex.vault.crypto

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BackupFormatTest {
    private val big = bytes(6, 150_000)

    private fun archive(): ByteArray {
        val out = ByteArrayOutputStream()
        // iterations = 1000 keeps key derivation quick; finish() is called after the last entry
        // and before the bytes are taken from out.
        BackupFormat.Writer(out, "secret".toCharArray(), iterations = 1000).apply {
            entry("db", "library".toByteArray())
            entry("vault/a", big.size.toLong(), big.inputStream())
            finish()
        }
        return out.toByteArray()
    }

    @Test
    fun entriesReadBackInOrder() {
        val r = BackupFormat.Reader(archive().inputStream(), "secret".toCharArray())
        assertEquals("db", r.next()!!.name)
        assertArrayEquals("library".toByteArray(), r.readAll())
        val e = r.next()!!
        assertEquals("vault/a" to big.size.toLong(), e.name to e.length)
        assertArrayEquals(big, r.readAll())
        assertNull(r.next())
    }

    @Test
    fun wrongPasswordIsRefusedAtFirstEntry() {
        val r = BackupFormat.Reader(archive().inputStream(), "wrong".toCharArray())
        assertThrows(BackupFormat.WrongPasswordOrCorrupt::class.java) { r.next() }
    }
}
