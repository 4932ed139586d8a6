/*
 * Imports a 1200-byte random file into a Vault under a temporary directory. It then reads the file
 * back through EncryptedDataSource and checks the bytes from a position, the count left to the
 * end, and the refusal of a position past the end. The vault's key lambda always returns the same
 * seeded 32-byte key.
 */
package app.belnevex.vault.player

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import app.belnevex.vault.store.Vault
import java.io.File
import java.nio.file.Files
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedDataSourceTest {
    /**
     * Seeded Random makes the key and the file content the same on every run.
     */
    private val dek = ByteArray(32).also { Random(1).nextBytes(it) }
    private val vault = Vault(File(Files.createTempDirectory("vault").toFile(), "vault")) { dek }
    private val plain = ByteArray(1200).also { Random(2).nextBytes(it) }
    /**
     * The id returned by importFrom is what uriFor turns into the URI the data source opens.
     */
    private val id = vault.importFrom(plain.inputStream()).id

    @Test
    fun readsTheDecryptedFileFromAPosition() {
        val source = EncryptedDataSource.Factory(vault).createDataSource()
        // 1000 bytes asked from 900 of a 1200-byte file: 300 are there.
        assertEquals(300L, source.open(DataSpec(EncryptedDataSource.uriFor(id), 900, 1000)))
        val got = ByteArray(300)
        var n = 0
        // read may return fewer bytes than asked, so the loop keeps adding until all 300 are in.
        while (n < 300) n += source.read(got, n, 300 - n)
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(8), 0, 8))
        source.close()
        assertArrayEquals(plain.copyOfRange(900, 1200), got)
    }

    @Test
    fun positionAtTheEndIsEmptyAndPastItAnError() {
        val source = EncryptedDataSource(vault)
        // Position 1200 equals the file length, so open reports 0 bytes and the first read ends
        // the input. Position 1300 lies past the end and fails with the out-of-range reason.
        assertEquals(0L, source.open(DataSpec(EncryptedDataSource.uriFor(id), 1200, C.LENGTH_UNSET.toLong())))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(8), 0, 8))
        source.close()
        val e = assertThrows(DataSourceException::class.java) { source.open(DataSpec(EncryptedDataSource.uriFor(id), 1300, 10)) }
        assertEquals(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, e.reason)
    }
}
