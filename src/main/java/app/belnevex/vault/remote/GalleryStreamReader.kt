/*
 * Serves reads at a given position from a source that may or may not allow random access. When a
 * positional reader is supplied, every read goes straight to it. Otherwise reads are emulated on a
 * forward-only stream: the class tracks how many bytes it has consumed and skips ahead through a
 * reused 8 KiB scratch buffer. fromFile chooses the positional path whenever the file channel's
 * position() call succeeds, and length picks a usable size from two candidates.
 */
package app.belnevex.vault.remote

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import kotlin.math.min

internal class GalleryStreamReader(
    private val input: InputStream,
    private val randomRead: ((position: Long, buffer: ByteArray, count: Int) -> Int)? = null,
) {
    /**
     * Number of bytes consumed from input so far. It is used only when randomRead is null.
     */
    private var offset = 0L
    private var discard: ByteArray? = null

    val isSeekable: Boolean get() = randomRead != null

    fun read(position: Long, buffer: ByteArray, count: Int): Int {
        require(position >= 0 && count >= 0 && count <= buffer.size)
        if (count == 0) return 0
        randomRead?.let { return it(position, buffer, count) }
        // A forward-only stream cannot go back. For example, after 100 bytes have been read
        // starting at 0, offset is 100, so a request at position 50 throws.
        if (position < offset) throw IOException("Источник не поддерживает возврат внутри потока")
        // Skips forward in chunks of at most 8192 bytes. With offset 0 and position 20000, the
        // loop reads 8192, 8192 and then 3616 bytes. Reaching EOF while skipping returns -1.
        while (offset < position) {
            val scratch = discard ?: ByteArray(8192).also { discard = it }
            val read = readProgress(
                scratch,
                min(scratch.size.toLong(), position - offset).toInt(),
            )
            if (read < 0) return -1
            offset += read
        }
        // Only positive counts advance offset, so the -1 returned at EOF is never added to it.
        return readProgress(buffer, count).also { read -> if (read > 0) offset += read }
    }

    private fun readProgress(buffer: ByteArray, count: Int): Int {
        val read = input.read(buffer, 0, count)
        if (read != 0) return read
        // read(...) может вернуть 0 без EOF; однобайтовый read блокируется
        // до данных, EOF или IOException.
        val next = input.read()
        if (next < 0) return -1
        buffer[0] = next.toByte()
        return 1
    }

    companion object {
        fun fromFile(input: FileInputStream): GalleryStreamReader {
            val channel = input.channel
            return try {
                // Acts as a probe. If position() throws IOException, the reader falls back to a
                // sequential stream over the same channel.
                channel.position()
                GalleryStreamReader(input) { position, buffer, count ->
                    channel.read(ByteBuffer.wrap(buffer, 0, count), position)
                }
            } catch (e: IOException) {
                GalleryStreamReader(Channels.newInputStream(channel), null)
            }
        }

        /**
         * A non-negative stat size wins, even zero. The metadata size is used only when it is
         * positive: (-1, 500) gives 500, and (-1, 0) gives null.
         */
        fun length(statSize: Long, metadataSize: Long): Long? = when {
            statSize >= 0 -> statSize
            metadataSize > 0 -> metadataSize
            else -> null
        }
    }
}
