/*
 * Exposes an EncryptedFileReader to Android media APIs as a MediaDataSource by forwarding
 * positioned reads and length; close releases nothing here.
 */
package app.belnevex.vault.library

import android.media.MediaDataSource
import app.belnevex.vault.crypto.EncryptedFileReader

class VaultMediaDataSource(private val reader: EncryptedFileReader) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        reader.read(position, buffer, offset, size)

    override fun getSize(): Long = reader.length

    override fun close() = Unit
}
