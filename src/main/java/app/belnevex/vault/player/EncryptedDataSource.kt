package app.belnevex.vault.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.store.Vault
import java.io.IOException

class EncryptedDataSource(
    private val vault: Vault,
) : BaseDataSource(false) {

    private var reader: EncryptedFileReader? = null
    private var currentUri: Uri? = null
    private var opened = false
    private var position = 0L
    private var remaining = 0L

    override fun getUri(): Uri? = currentUri

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        val id = dataSpec.uri.lastPathSegment ?: throw IOException("Нет адреса файла")
        transferInitializing(dataSpec)

        val fileReader = vault.openReader(id)
        // A position equal to the length is accepted and opens with zero bytes remaining, so the
        // first read reports end of input.
        if (dataSpec.position > fileReader.length) {
            fileReader.close()
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        reader = fileReader
        currentUri = dataSpec.uri
        position = dataSpec.position

        // A requested length is clipped to the bytes left. For example, length 500 at position 900
        // of a 1000-byte file gives 100.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, fileReader.length - position)
        } else {
            fileReader.length - position
        }

        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT

        val source = reader ?: throw IOException("Источник закрыт")
        val toRead = minOf(length.toLong(), remaining).toInt()
        val read = source.read(position, buffer, offset, toRead)
        if (read < 0) return C.RESULT_END_OF_INPUT

        position += read
        remaining -= read
        bytesTransferred(read)
        return read
    }

    @Throws(IOException::class)
    override fun close() {
        try {
            reader?.close()
        } finally {
            reader = null
            currentUri = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    class Factory(private val vault: Vault) : DataSource.Factory {
        override fun createDataSource(): DataSource = EncryptedDataSource(vault)
    }

    companion object {
        fun uriFor(id: String): Uri = Uri.parse("vault:///$id")
    }
}
