/*
 * Turns EncryptedFileReader's positional reads into a sequential stream, keeping its own offset
 * that advances by each count returned.
 */
package app.belnevex.vault.crypto

import java.io.IOException
import java.io.InputStream

/** InputStream поверх EncryptedFileReader со своей позицией. Закрытие закрывает и reader. */
class EncryptedInputStream(private val reader: EncryptedFileReader) : InputStream() {
    private var pos = 0L
    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xff
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        val n = reader.read(pos, b, off, len)
        // At the end the reader returns -1, leaving pos at length.
        if (n > 0) pos += n
        return n
    }
    override fun close() {
        reader.close()
    }
}
