/*
 * Exercises the per-file encrypted format through Vault: an import followed by random-access reads
 * through EncryptedFileReader, a partial writer that is paused, resumed and committed, and the
 * refusal of a wrong data key or a truncated file. Each test gets one Vault in a fresh temporary
 * directory, and its key provider returns the same 32 seeded bytes every time.
 */
package app.belnevex.vault.crypto

import app.belnevex.vault.store.Vault
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Repeatable random bytes (java.util.Random: kotlin.random looks for android.os.Build outside Robolectric). */
internal fun bytes(seed: Long, size: Int) = ByteArray(size).also { Random(seed).nextBytes(it) }

class VaultFormatTest {
    private val dek = bytes(1, 32)
    private val vault = Vault(File(Files.createTempDirectory("vault").toFile(), "vault")) { dek }

    /**
     * read may return fewer bytes than asked, so this loops at plain offset pos until length bytes
     * are in; use closes the reader afterwards.
     */
    private fun readAll(reader: EncryptedFileReader): ByteArray = reader.use { r ->
        val out = ByteArray(r.length.toInt())
        var pos = 0
        while (pos < out.size) pos += r.read(pos.toLong(), out, pos, out.size - pos)
        out
    }

    @Test
    fun fileWrittenThroughVaultReadsBackAcrossChunkEdges() {
        // Two full chunks plus 4464 bytes, so the file ends in a short last chunk and a whole-file
        // read crosses two chunk edges.
        val plain = bytes(2, VaultFormat.CHUNK_SIZE * 2 + 4464)
        val imported = vault.importFrom(plain.inputStream())
        assertEquals(plain.size.toLong(), imported.plainSize)
        assertEquals(VaultFormat.encryptedSize(plain.size.toLong()), vault.file(imported.id).length())
        assertArrayEquals(plain, readAll(vault.openReader(imported.id)))
        // A read that starts 10 bytes before the first chunk's end and runs into the second.
        vault.openReader(imported.id).use { r ->
            val dst = ByteArray(100)
            assertEquals(100, r.read(VaultFormat.CHUNK_SIZE - 10L, dst, 0, 100))
            assertArrayEquals(plain.copyOfRange(VaultFormat.CHUNK_SIZE - 10, VaultFormat.CHUNK_SIZE + 90), dst)
            // A read that starts exactly at the plain size returns -1 rather than 0.
            assertEquals(-1, r.read(plain.size.toLong(), dst, 0, 1))
        }
    }

    @Test
    fun pausedPartialResumesAndCompletes() {
        val plain = bytes(3, VaultFormat.CHUNK_SIZE * 3 + 100)
        val id = vault.newId()
        val split = VaultFormat.CHUNK_SIZE + 500
        val committed = vault.openPartialWriter(id).let { w ->
            w.write(plain, 0, split)
            w.pause()
        }
        // Only the sealed chunk survives a pause; the 500 buffered bytes are dropped.
        assertEquals(VaultFormat.CHUNK_SIZE.toLong(), committed)
        val digest = MessageDigest.getInstance("SHA-256")
        vault.resumePartialWriter(id, digest).use { w ->
            w.write(plain, committed.toInt(), plain.size - committed.toInt())
        }
        // After the resumed writes, the digest equals SHA-256 of only the first committed bytes,
        // so resumePartialWriter fills it from the sealed prefix and not from the data written
        // later.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(plain.copyOf(committed.toInt())), digest.digest())
        // commitPartial returns true, and the id then appears in list(), which had nothing else in
        // this vault.
        assertEquals(true, vault.commitPartial(id))
        assertEquals(listOf(id), vault.list())
        assertArrayEquals(plain, readAll(vault.openReader(id)))
    }

    @Test
    fun wrongKeyOrCutFileIsRefused() {
        val imported = vault.importFrom(bytes(4, 1000).inputStream())
        // A second Vault over the same directory with another 32-byte key opens the reader but
        // fails with IOException while reading.
        val other = Vault(vault.dir, false) { bytes(5, 32) }
        assertThrows(IOException::class.java) { readAll(other.openReader(imported.id)) }
        val f = vault.file(imported.id)
        // Drops the last byte of the encrypted file; this cut is caught when the reader opens,
        // before any read.
        f.writeBytes(f.readBytes().copyOf(f.length().toInt() - 1))
        assertThrows(IOException::class.java) { vault.openReader(imported.id) }
    }
}
