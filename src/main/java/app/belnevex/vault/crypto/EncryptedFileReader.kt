package app.belnevex.vault.crypto

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.GeneralSecurityException

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Потоковое чтение зашифрованного файла (VaultFormat) БЕЗ расшифровки во временный файл.
 * Читает кадр (65536+16) → GCM-расшифровка кадра целиком → кэш → отдаёт байты запрошенного смещения.
 * Потокобезопасен (один RandomAccessFile + синхронизация); подходит и для прокрутки вперёд-назад.
 * Предзагрузки/верхнего лимита размера нет: читается ровно то, что запрошено (размер — из заголовка).
 */
class EncryptedFileReader(file: File, dek: ByteArray) : Closeable {
    private val raf = RandomAccessFile(file, "r")
    /**
     * The file is closed here on a bad header, because the caller never receives an object it
     * could close.
     */
    private val header: Header = try { parseHeader(raf) } catch (t: Throwable) { raf.close(); throw t }
    private val key: SecretKeySpec = VaultFormat.fileKey(dek, header.salt)
    /**
     * A single Cipher instance is reused for every chunk. The synchronized read keeps one
     * init/doFinal pair from interleaving with another.
     */
    private val cipher: Cipher = VaultFormat.newCipher()
    val length: Long = header.length
    private val cache = ByteArray(VaultFormat.CHUNK_SIZE)
    private var cachedIndex = -1L
    private var cachedLen = 0
    private var closed = false

    /** Заголовок, выверенный по фактам (магия/версия/полнота кадров). */
    private class Header(val salt: ByteArray, val length: Long)

    private fun parseHeader(raf: RandomAccessFile): Header {
        // magic(4) | version(1) | salt(16) | length(8)
        val h = ByteArray(VaultFormat.HEADER_SIZE)
        raf.readFully(h)
        val bb = ByteBuffer.wrap(h)
        val magic = ByteArray(VaultFormat.MAGIC.size).also { bb.get(it) }
        if (!magic.contentEquals(VaultFormat.MAGIC)) throw IOException("Не файл хранилища")
        if (bb.get() != VaultFormat.VERSION) throw IOException("Неизвестная версия файла")
        val salt = ByteArray(VaultFormat.SALT_SIZE).also { bb.get(it) }
        val len = bb.long
        /**
         * The file size must equal encryptedSize(len) exactly, so truncated files and files with
         * extra bytes fail at open.
         */
        if (len < 0 || raf.length() != VaultFormat.encryptedSize(len))
            throw IOException("Файл повреждён или оборван")
        return Header(salt, len)
    }

    /** Читает len байт с позиции pos в dst[off..]. Возвращает фактически прочитанное (-1 если pos >= length). */
    fun read(pos: Long, dst: ByteArray, off: Int, len: Int): Int = synchronized(this) {
        if (closed) throw IOException("stream closed")
        if (pos >= length) return -1
        if (len == 0) return 0
        val want = minOf(len.toLong(), length - pos).toInt()
        var done = 0
        while (done < want) {
            val p = pos + done
            // For example, pos 70000 is chunk 1 at offset 4464.
            val chunk = p / VaultFormat.CHUNK_SIZE
            loadChunk(chunk)
            val inChunk = (p % VaultFormat.CHUNK_SIZE).toInt()
            // The last chunk may be shorter than 65536 bytes, so cachedLen bounds the copy.
            val n = minOf(cachedLen - inChunk, want - done)
            System.arraycopy(cache, inChunk, dst, off + done, n)
            done += n
        }
        done
    }

    private fun loadChunk(idx: Long) {
        if (idx == cachedIndex) return
        // кадр = до 64 KB открытого текста + 16 байт GCM-тега
        val plainLen = minOf(VaultFormat.CHUNK_SIZE.toLong(), length - idx * VaultFormat.CHUNK_SIZE).toInt()
        val enc = ByteArray(plainLen + VaultFormat.TAG_SIZE)
        // After the 29 header bytes, each full chunk takes 65536 + 16 = 65552 bytes, so chunk 1
        // starts at 65581.
        raf.seek(VaultFormat.HEADER_SIZE + idx * VaultFormat.ENC_CHUNK)
        raf.readFully(enc)
        try {
            // The nonce comes from the chunk index, which ties each chunk to its position.
            cipher.init(Cipher.DECRYPT_MODE, key, VaultFormat.gcm(idx))
            val out = cipher.doFinal(enc)
            System.arraycopy(out, 0, cache, 0, out.size)
            cachedLen = out.size
            cachedIndex = idx
        } catch (e: GeneralSecurityException) {
            cachedIndex = -1L  // кэш цел или нет — не верим ни одному байту
            throw IOException("Данные повреждены или ключ не подходит", e)
        }
    }

    override fun close(): Unit = synchronized(this) {
        if (closed) return
        closed = true
        try {
            raf.close()
        } finally {
            // кэш с расшифрованным кадром больше не нужен — не держим открытые байты в куче до GC
            cache.fill(0)
            cachedIndex = -1L
            cachedLen = 0
        }
    }
}
