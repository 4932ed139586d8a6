/*
 * Buffers one downloaded segment, keeping it in memory up to a byte limit and spilling everything
 * to an encrypted temporary file once that limit would be exceeded. The companion read drains the
 * input and builds the part, and copyTo later replays the stored bytes into a caller-supplied
 * writer, dropping a leading prefix. Both loops call checkActive before each read so the caller
 * can abort between chunks. close wipes the in-memory copy, deletes the file and runs dispose
 * once.
 */
package app.belnevex.vault.download

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * As built by read, exactly one of memory and file is non-null.
 */
internal class BufferedDownloadPart private constructor(
    private val memory: ByteArray?,
    private val file: File?,
    private val decrypt: (File) -> InputStream,
    val size: Long,
    private val dispose: () -> Unit,
) : Closeable {
    private var closed = false

    fun copyTo(skip: Long, checkActive: () -> Unit, write: (ByteArray, Int, Int) -> Unit) {
        check(!closed)
        // A skip equal to size is allowed and writes nothing.
        if (skip !in 0L..size) throw IOException("Сохранённая часть не совпадает с сегментом")
        (memory?.let { ByteArrayInputStream(it) } ?: decrypt(checkNotNull(file))).use { input ->
            val buffer = ByteArray(65536)
            var offset = 0L
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                // With skip 70000, the first 65536-byte read is dropped whole, and the second
                // drops 4464 bytes before writing the rest.
                val skipped = minOf(read.toLong(), (skip - offset).coerceAtLeast(0L)).toInt()
                offset += skipped
                if (read > skipped) write(buffer, skipped, read - skipped)
            }
        }
    }

    override fun close() {
        // Repeated closes return early, so dispose runs at most once.
        if (closed) return
        closed = true
        try {
            memory?.fill(0)
            file?.delete()
        } finally {
            dispose()
        }
    }

    companion object {
        @Suppress("LongMethod", "LongParameterList")
        fun read(
            input: InputStream,
            memoryLimit: Int,
            directory: File,
            encrypt: (File) -> OutputStream,
            decrypt: (File) -> InputStream,
            checkActive: () -> Unit = {},
            checkSpace: (Long) -> Unit = {},
            dispose: () -> Unit = {},
        ): BufferedDownloadPart {
            require(memoryLimit > 0)
            val memory = ByteArrayOutputStream(minOf(memoryLimit, 65536))
            val buffer = ByteArray(65536)
            var size = 0L
            var file: File? = null
            var output: OutputStream? = null
            try {
                while (true) {
                    checkActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Once the file is open, every later chunk goes there, even a small one, so
                    // byte order is kept.
                    if (output == null && size + read <= memoryLimit) {
                        memory.write(buffer, 0, read)
                    } else {
                        // При превышении лимита памяти данные переносятся в зашифрованный временный файл
                        checkSpace(read + if (output == null) size else 0L)
                        if (output == null) {
                            directory.mkdirs()
                            file = File.createTempFile("segment-", ".encrypted", directory)
                            output = encrypt(file)
                            memory.writeTo(output)
                            memory.reset()
                        }
                        output.write(buffer, 0, read)
                    }
                    size += read
                }
                output?.close()
                // Nulling output keeps the catch block from closing it a second time if
                // checkActive throws.
                output = null
                checkActive()
                return BufferedDownloadPart(
                    memory = if (file == null) memory.toByteArray() else null,
                    file = file,
                    decrypt = decrypt,
                    size = size,
                    dispose = dispose,
                )
            } catch (failure: Throwable) {
                // A close failure is swallowed so that the original exception is the one rethrown.
                runCatching { output?.close() }
                try {
                    file?.delete()
                } finally {
                    dispose()
                }
                throw failure
            }
        }
    }
}
