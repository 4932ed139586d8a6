package app.belnevex.vault.crypto

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher

/**
 * Writes plaintext as a sequential stream of authenticated chunks. Plaintext is sealed in
 * 64 KiB chunks on the fly, so large inputs never need to fit in memory.
 *
 * The header's plaintext-length field stays zero until [close] writes the real total. While the
 * stream is open the file is simply header + whole chunks; a crash mid-stream therefore loses
 * only the chunk in flight.
 *
 * [write] is not thread-safe: callers must serialise access.
 */
class EncryptingOutputStream private constructor(
    file: File,
    dek: ByteArray,
    resumeDigest: MessageDigest?,
    resume: Boolean,
) : OutputStream() {

    /**
     * "rw" creates the file if it is absent. A fresh stream then truncates it in init, while a
     * resumed one keeps its contents.
     */
    private val raf = RandomAccessFile(file, "rw")
    private val salt: ByteArray = try {
        // A resumed file must keep its stored salt, or the derived key would not open its existing
        // chunks. A new file gets a random salt, so its key differs from other files' keys even
        // though chunk IVs restart at zero.
        if (resume) readSalt() else ByteArray(VaultFormat.SALT_SIZE).also { SecureRandom().nextBytes(it) }
    } catch (t: Throwable) {
        // The constructor throws before returning, so no caller could ever close this handle.
        runCatching { raf.close() }
        throw t
    }
    private val key = VaultFormat.fileKey(dek, salt)
    private val cipher = VaultFormat.newCipher()
    private val buf = ByteArray(VaultFormat.CHUNK_SIZE)
    private var bufLen = 0
    private var chunkIndex = 0L
    private var total = 0L
    private var closed = false
    private var failure: IOException? = null

    init {
        try {
            if (!resume) {
                raf.setLength(0)
                raf.write(header(0))
            } else {
                // Verify every whole chunk already on disk, then truncate any partial trailing chunk.
                val body = (raf.length() - VaultFormat.HEADER_SIZE).coerceAtLeast(0)
                // This floors to whole sealed chunks. A 100000-byte body holds one chunk of 65552
                // bytes, and the 34448 trailing bytes are cut off below.
                val chunks = body / VaultFormat.ENC_CHUNK
                val sealed = ByteArray(VaultFormat.ENC_CHUNK)
                for (i in 0 until chunks) {
                    raf.seek(i * VaultFormat.ENC_CHUNK + VaultFormat.HEADER_SIZE)
                    raf.readFully(sealed)
                    // Each chunk's tag is checked under its own index, so a damaged or reordered
                    // chunk aborts the resume.
                    cipher.init(Cipher.DECRYPT_MODE, key, VaultFormat.gcm(i))
                    val plain = try {
                        cipher.doFinal(sealed)
                    } catch (e: GeneralSecurityException) {
                        throw IOException("недокачанный файл повреждён", e)
                    }
                    resumeDigest?.update(plain)
                }
                // Appending continues from the next index, so no IV is reused under this file's
                // key.
                chunkIndex = chunks
                // Every kept chunk is full, so the plaintext count is exactly chunks × 64 KiB.
                total = VaultFormat.CHUNK_SIZE.toLong() * chunks
                raf.setLength(VaultFormat.HEADER_SIZE + chunks * VaultFormat.ENC_CHUNK)
                raf.seek(raf.length())
            }
        } catch (t: Throwable) {
            runCatching { raf.close() }
            throw t
        }
    }

    /** Start a fresh encrypted file. */
    constructor(file: File, dek: ByteArray) : this(file, dek, null, false)

    private fun requireHealthy() {
        // Once any I/O has failed, every later call, close included, rethrows that failure
        // wrapped.
        failure?.let { throw IOException("stream failed", it) }
    }

    private fun closeHandle() {
        buf.fill(0)
        try {
            raf.close()
        } catch (e: IOException) {
            val f = failure
            if (f == null) {
                failure = e
                throw e
            }
            // A close error after an earlier failure is attached to it rather than replacing it.
            if (f !== e) f.addSuppressed(e)
        }
    }

    private fun readSalt(): ByteArray {
        val head = ByteArray(VaultFormat.HEADER_SIZE)
        raf.seek(0)
        raf.readFully(head)
        val h = ByteBuffer.wrap(head)
        val magic = ByteArray(VaultFormat.MAGIC.size).also(h::get)
        if (!magic.contentEquals(VaultFormat.MAGIC) || h.get() != VaultFormat.VERSION) {
            throw IOException("не файл хранилища")
        }
        return ByteArray(VaultFormat.SALT_SIZE).also(h::get)
    }

    /** Plaintext bytes written as whole chunks so far. */
    val committed: Long get() = total

    private fun header(plainLength: Long): ByteArray =
        ByteBuffer.allocate(VaultFormat.HEADER_SIZE)
            .put(VaultFormat.MAGIC)
            .put(VaultFormat.VERSION)
            .put(salt)
            .putLong(plainLength)
            .array()

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        requireHealthy()
        if (closed) throw IOException("stream closed")
        // The check is written as off > b.size - len so that a large off + len cannot overflow
        // Int.
        if (off < 0 || len < 0 || off > b.size - len) throw IndexOutOfBoundsException()
        var offset = off
        var remaining = len
        while (remaining > 0) {
            try {
                val n = minOf(remaining, buf.size - bufLen)
                System.arraycopy(b, offset, buf, bufLen, n)
                bufLen += n; offset += n; remaining -= n
                // Chunks are sealed only when full. Only the final chunk at close can be short,
                // and an exact multiple of 64 KiB leaves no empty chunk.
                if (bufLen == buf.size) flushChunk()
            } catch (e: IOException) {
                failure = e
                closed = true
                // After any failure the stream is dead: the partial buffer is zeroed and the
                // handle closed.
                closeHandle()
                throw e
            }
        }
    }

    private fun flushChunk() {
        cipher.init(Cipher.ENCRYPT_MODE, key, VaultFormat.gcm(chunkIndex))
        raf.write(cipher.doFinal(buf, 0, bufLen))
        chunkIndex++
        total += bufLen
        bufLen = 0
    }

    /**
     * Durably persist everything written so far, then return the plaintext byte count that a
     * later [resume] may trust.
     */
    fun checkpoint(): Long {
        requireHealthy()
        if (!closed) {
            try {
                raf.fd.sync()
            } catch (e: IOException) {
                failure = e; closed = true; closeHandle(); throw e
            }
        }
        // Bytes still buffered are not counted, since only sealed chunks survive a resume.
        return total
    }

    /**
     * Stop cleanly mid-stream, leaving the file valid up to [committed] plaintext bytes. The
     * trailing partial chunk is discarded and the header is not rewritten.
     */
    fun pause(): Long {
        requireHealthy()
        if (closed) return total
        closed = true
        try {
            raf.fd.sync()
            return total
        } catch (e: IOException) {
            failure = e
            throw e
        } finally {
            // This runs even after a failed sync. If closing fails after a good sync, that error
            // is thrown instead of the count being returned.
            closeHandle()
        }
    }

    override fun close() {
        requireHealthy()
        if (closed) return
        closed = true
        try {
            if (bufLen > 0) flushChunk()
            // The real length is written only after the last chunk; until then the header holds
            // zero.
            raf.seek(0)
            raf.write(header(total))
            raf.fd.sync()
        } catch (e: IOException) {
            failure = e
            throw e
        } finally {
            closeHandle()
        }
    }

    companion object {
        /**
         * Continue an interrupted encrypted file: keep its salt and every whole chunk, drop any
         * partial trailing chunk, and return a stream appending from there. [digest], if given,
         * is fed the decrypted existing chunks.
         */
        fun resume(file: File, dek: ByteArray, digest: MessageDigest?): EncryptingOutputStream =
            EncryptingOutputStream(file, dek, digest, resume = true)
    }
}
