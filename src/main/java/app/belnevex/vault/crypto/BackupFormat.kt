/*
 * Encrypts a sequence of named records into one stream and decrypts it back, in AES-GCM chunks
 * under a PBKDF2-derived key. Writer pushes record headers and payloads through a DataOutputStream
 * into a 64 KB buffer, seals the buffer whenever it fills, and finish() adds the terminator and
 * the final chunk. Reader checks the clear header, then decrypts chunks on demand behind a
 * DataInputStream; next() and the payload reads share its remaining counter. Both sides number
 * chunks from zero, so chunk order on disk must match the reader's nonce sequence.
 */
package app.belnevex.vault.crypto

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Потоковый формат зашифрованной копии хранилища.
 *
 * Раскладка:
 *   MAGIC(5) | salt(16) | iterations(int32 BE) | prefix(4)   -- вне шифрования
 *   тело: серия чанков  FINAL(1) | ctLen(int32 BE) | ciphertext+GCM-tag
 *         по 64 KB открытого текста; nonce = prefix(4) || counter(int64 BE); AAD = FINAL.
 *
 * Внутри — последовательность записей, с которой работают Writer/Reader:
 *   запись  nameLen(uint16 BE) | nameUtf8 | payloadLen(int64 BE) | payload
 *   терминатор  nameLen = 0.
 */
object BackupFormat {
    private val MAGIC = "VOBK1".toByteArray(Charsets.US_ASCII)
    private const val CHUNK = 65536
    const val DEFAULT_ITERATIONS = 200_000

    /** Верхняя граница iterations, принимаемая при чтении заголовка. */
    private const val MAX_ITERATIONS = 2_000_000

    /**
     * A wrong password and damaged data are reported with this one type, since both surface as a
     * failed GCM tag or as implausible lengths.
     */
    class WrongPasswordOrCorrupt(cause: Throwable? = null) : IOException("Неверный пароль или файл повреждён", cause)

    class Entry(val name: String, val length: Long)

    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * The 4-byte prefix plus the 8-byte big-endian counter gives the 12-byte GCM nonce; chunk 3
     * becomes the prefix followed by 00 00 00 00 00 00 00 03.
     */
    private fun nonce(prefix: ByteArray, counter: Long): ByteArray =
        ByteBuffer.allocate(12).put(prefix).putLong(counter).array()

    /** Писатель: открытый поток с записями → зашифрованный вывод. Записи тяжёлые целиком не ест —
     *  payload копируется кусками, активна только текущая открытая запись. */
    class Writer(private val out: OutputStream, password: CharArray, iterations: Int = DEFAULT_ITERATIONS) {
        private val key: SecretKeySpec
        private val rnd = SecureRandom()
        // A fresh random prefix for each backup; it is stored in the clear so the reader can
        // rebuild every nonce.
        private val prefix = ByteArray(4).also { rnd.nextBytes(it) }
        private val buf = ByteArray(CHUNK)
        private var fill = 0
        private var counter = 0L
        private var finished = false
        // Every byte written to plain lands in buf and is sealed as a non-final chunk when buf
        // fills, so only finish() emits the final flag. Example: a 1-byte name with a 100,000-byte
        // payload is 100,011 plain bytes; 65,536 go out first, and the other 34,475 plus the
        // 2-byte terminator form a final chunk stored as 34,493 bytes with its tag.
        private val plain = DataOutputStream(object : OutputStream() {
            override fun write(b: Int) {
                buf[fill++] = b.toByte()
                if (fill == CHUNK) flush(last = false)
            }
            override fun write(b: ByteArray, off: Int, len: Int) {
                var o = off; var l = len
                while (l > 0) {
                    val n = minOf(l, CHUNK - fill)
                    System.arraycopy(b, o, buf, fill, n)
                    fill += n; o += n; l -= n
                    if (fill == CHUNK) flush(last = false)
                }
            }
        })

        // The header is written before any chunk, in the exact order the Reader parses it.
        init {
            val salt = ByteArray(16).also { rnd.nextBytes(it) }
            key = deriveKey(password, salt, iterations)
            out.write(MAGIC)
            out.write(salt)
            out.write(ByteBuffer.allocate(4).putInt(iterations).array())
            out.write(prefix)
        }

        // The FINAL byte is fed as AAD, so changing it on disk makes decryption fail; the length
        // written is the ciphertext size, plaintext plus the 16-byte tag.
        private fun flush(last: Boolean) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(prefix, counter)))
            cipher.updateAAD(byteArrayOf(if (last) 1 else 0))
            val ct = cipher.doFinal(buf, 0, fill)
            out.write(if (last) 1 else 0)
            out.write(ByteBuffer.allocate(4).putInt(ct.size).array())
            out.write(ct)
            // Advancing after each chunk keeps every nonce under this key distinct and makes chunk
            // order part of what the tag checks.
            counter++
            fill = 0
        }

        /** Добавить запись с потоковым payload'ом. [onBytes] — прирост открытых байт для прогресса. */
        fun entry(name: String, length: Long, input: InputStream, onBytes: (Long) -> Unit = {}) {
            check(!finished) { "Копия уже завершена" }
            require(length >= 0)
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            // A name must be 1 to 65534 UTF-8 bytes: length 0 would read back as the terminator,
            // and the size must fit the unsigned 16-bit field.
            require(nameBytes.isNotEmpty() && nameBytes.size < 0xFFFF)
            plain.writeShort(nameBytes.size)
            plain.write(nameBytes)
            plain.writeLong(length)
            val tmp = ByteArray(CHUNK)
            var left = length
            while (left > 0) {
                // read may return fewer bytes than requested, so the loop continues until exactly
                // length bytes have been copied.
                val n = input.read(tmp, 0, minOf(left, tmp.size.toLong()).toInt())
                if (n < 0) throw IOException("Файл оборвался при копировании")
                plain.write(tmp, 0, n)
                left -= n
                onBytes(n.toLong())
            }
        }

        /** Записать небольшой payload целиком. */
        fun entry(name: String, data: ByteArray) = entry(name, data.size.toLong(), data.inputStream())

        /** Завершить: терминатор записей + финальный чанк. После этого Writer неактивен. */
        fun finish() {
            // Repeated calls do nothing, so the terminator and final chunk are written once; the
            // underlying stream is flushed but not closed.
            if (finished) return
            plain.writeShort(0) // терминатор списка записей
            flush(last = true)
            out.flush()
            finished = true
        }
    }

    /** Читатель: расшифровывает поток и отдаёт записи последовательно. */
    class Reader(private val input: InputStream, password: CharArray) {
        private val key: SecretKeySpec
        private val prefix: ByteArray
        /**
         * cur holds the current decrypted chunk and curPos the next unread byte in it.
         */
        private var cur = ByteArray(0)
        private var curPos = 0
        private var counter = 0L
        private var lastSeen = false
        private val plain: DataInputStream
        private var remaining = 0L

        init {
            val magic = ByteArray(MAGIC.size); readFully(magic)
            if (!magic.contentEquals(MAGIC)) throw IOException("Это не файл резервной копии Povi")
            val salt = ByteArray(16); readFully(salt)
            val itBuf = ByteArray(4); readFully(itBuf)
            val iterations = ByteBuffer.wrap(itBuf).int
            // iterations лежит вне шифрования: проверяем границы до PBKDF2
            if (iterations < 1 || iterations > MAX_ITERATIONS) throw IOException("Файл повреждён")
            prefix = ByteArray(4).also { readFully(it) }
            key = deriveKey(password, salt, iterations)
            // DataInputStream adds no buffering, so header reads through plain and payload reads
            // through plainRead share the same cur/curPos position.
            plain = DataInputStream(object : InputStream() {
                override fun read(): Int = ByteArray(1).let { if (plainRead(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }
                override fun read(b: ByteArray, off: Int, len: Int): Int = plainRead(b, off, len)
            })
        }

        /**
         * A stream that ends partway through any field is reported as corrupt rather than as a
         * plain EOF.
         */
        private fun readFully(b: ByteArray) {
            var o = 0
            while (o < b.size) {
                val n = input.read(b, o, b.size - o)
                if (n < 0) throw WrongPasswordOrCorrupt(EOFException())
                o += n
            }
        }

        /**
         * Returns false only once a final chunk has been decrypted. A ciphertext must be between
         * 16 bytes (an empty chunk, tag only) and 65,552 bytes, which bounds the allocation before
         * the tag is checked.
         */
        private fun nextChunk(): Boolean {
            if (lastSeen) return false
            val final = input.read()
            if (final < 0) throw WrongPasswordOrCorrupt(EOFException())
            val ctLenBuf = ByteArray(4); readFully(ctLenBuf)
            val ctLen = ByteBuffer.wrap(ctLenBuf).int
            if (ctLen < 16 || ctLen > CHUNK + 16) throw WrongPasswordOrCorrupt()
            val ct = ByteArray(ctLen); readFully(ct)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(prefix, counter)))
                cipher.updateAAD(byteArrayOf(final.toByte()))
                cur = cipher.doFinal(ct)
            } catch (e: AEADBadTagException) {
                throw WrongPasswordOrCorrupt(e)
            }
            curPos = 0
            counter++
            if (final == 1) lastSeen = true
            return true
        }

        private fun plainRead(b: ByteArray, off: Int, len: Int): Int {
            // This loops because a chunk may decrypt to zero bytes; -1 appears only after the
            // final chunk is exhausted.
            while (curPos >= cur.size) {
                if (!nextChunk()) return -1
            }
            val n = minOf(len, cur.size - curPos)
            System.arraycopy(cur, curPos, b, off, n)
            curPos += n
            return n
        }

        /** Следующая запись или null на терминаторе. Непрочитанный остаток предыдущего payload дочитывается сам. */
        fun next(): Entry? {
            // Whatever is left of the previous payload is consumed first, so plain stands at the
            // next record header.
            skipRest()
            // EOF here means the data ended without a terminator.
            val nameLen = try {
                plain.readUnsignedShort()
            } catch (e: EOFException) {
                throw WrongPasswordOrCorrupt(e)
            }
            if (nameLen == 0) {
                // границы записи = границы чанка: иначе лишние расшифрованные байты = подмена/порча
                if (curPos != cur.size) throw WrongPasswordOrCorrupt()
                // после терминатора допустимы только пустые чанки, а затем конец входа
                while (nextChunk()) {
                    if (cur.size != 0) throw WrongPasswordOrCorrupt()
                }
                if (input.read() != -1) throw WrongPasswordOrCorrupt()
                return null
            }
            val nameBytes = ByteArray(nameLen).also { plain.readFully(it) }
            val length = plain.readLong()
            if (length < 0) throw WrongPasswordOrCorrupt() // защита от отрицательного remaining/readAll
            remaining = length
            return Entry(String(nameBytes, Charsets.UTF_8), length)
        }

        /** Все оставшиеся байты текущей записи; запись длиннее [maxBytes] отклоняется. */
        fun readAll(maxBytes: Int = Int.MAX_VALUE): ByteArray {
            // The check uses the declared length before any payload is read: with maxBytes 1024, a
            // record declaring 2048 bytes fails at once.
            if (remaining > maxBytes) throw IOException("Слишком большая запись в копии")
            val out = ByteArrayOutputStream()
            val tmp = ByteArray(8192)
            while (true) {
                val n = read(tmp, 0, tmp.size)
                if (n < 0) break
                out.write(tmp, 0, n)
            }
            return out.toByteArray()
        }

        /** Прочитать до конца поток записи (чтобы следующий next() стоял на заголовке). */
        private fun skipRest() {
            val tmp = ByteArray(8192)
            while (remaining > 0) if (read(tmp, 0, tmp.size) < 0) break
        }

        /** payload текущей записи (расшифрованный) — ограничен remaining, не прочитает за границу. */
        fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            // The request is clamped to the record, so a read never consumes bytes of the
            // following record header.
            val want = minOf(len.toLong(), remaining).toInt()
            val n = plainRead(b, off, want)
            if (n < 0) throw WrongPasswordOrCorrupt(EOFException())
            remaining -= n
            return n
        }
    }
}
