/*
 * Runs a round trip through a Vault and returns a Russian text report. It imports 8 MiB of random
 * data carrying a 64-byte marker, scans the stored file for that marker, then checks a mid-file
 * read and the SHA-256 of a full sequential read. Errors become a one-line report, and the
 * imported file is deleted afterwards.
 */
package app.belnevex.vault.store

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays

/**
 * Быстрый самотест хранилища в рантайме: запись с шифрованием, перемотка в середину,
 * полное чтение со сверкой SHA-256 и проверка, что открытый текст НЕ лежит на диске.
 * Возвращает человекочитаемый отчёт. Файл теста удаляется.
 */
object SelfTest {
    fun run(vault: Vault): String {
        // Set right after import so finally can delete the file if later steps throw.
        var id: String? = null
        return try {
            val size = 8 * 1024 * 1024  // 8 МБ
            val plain = ByteArray(size).also { SecureRandom().nextBytes(it) }
            // Чтобы проверить "на диске нет открытого текста", впишем заметный маркер.
            val marker = ByteArray(64) { 'A'.code.toByte() }
            // Marker occupies plaintext offsets 1000 to 1063.
            marker.copyInto(plain, destinationOffset = 1000)

            val t0 = System.nanoTime()
            val imp = vault.importFrom(ByteArrayInputStream(plain)); id = imp.id
            val writeMs = (System.nanoTime() - t0) / 1_000_000

            // Маркер не должен встречаться в зашифрованном файле на диске.
            val onDisk = vault.file(imp.id).readBytes()
            // Finding the marker in the encrypted bytes means plaintext reached disk.
            val leaked = indexOf(onDisk, marker) >= 0

            val reader = vault.openReader(imp.id)
            var seekMs = 0L
            val buf = ByteArray(1_000_000)
            var seekOk = false; var fullOk = false
            reader.use {
                // перемотка в середину
                val off = size.toLong() / 2
                val t = System.nanoTime()
                // Reads at offset 4194304; passes only if all 1,000,000 bytes arrive and equal the
                // same slice of plain.
                val n = it.read(off, buf, 0, buf.size)
                seekMs = (System.nanoTime() - t) / 1_000_000
                seekOk = n == buf.size &&
                    Arrays.equals(buf, plain.copyOfRange(off.toInt(), off.toInt() + n))
                // полное чтение и сверка хеша
                val md = MessageDigest.getInstance("SHA-256")
                var pos = 0L
                val tmp = ByteArray(300_000)
                // Reads from pos in 300,000-byte chunks until a negative count, hashing exactly k
                // bytes each time.
                while (true) {
                    val k = it.read(pos, tmp, 0, tmp.size)
                    if (k < 0) break
                    md.update(tmp, 0, k)
                    pos += k
                }
                fullOk = Arrays.equals(md.digest(), MessageDigest.getInstance("SHA-256").digest(plain))
            }
            val ok = seekOk && fullOk && !leaked && imp.plainSize == size.toLong()
            buildString {
                append(if (ok) "ВСЁ В ПОРЯДКЕ\n" else "ЕСТЬ ОШИБКА\n")
                append("Запись 8 МБ с шифрованием: $writeMs мс\n")
                append("Перемотка в середину: $seekMs мс ${if (seekOk) "(данные верны)" else "(ОШИБКА данных)"}\n")
                append("Полное чтение и сверка: ${if (fullOk) "совпало" else "НЕ СОВПАЛО"}\n")
                append("Открытый текст на диске: ${if (leaked) "НАЙДЕН" else "нет"}")
            }
        } catch (e: Throwable) {
            "ОШИБКА: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // runCatching keeps a failed delete from replacing the report or the original
            // exception.
            id?.let { runCatching { vault.delete(it) } }
        }
    }

    /**
     * Returns the first match index or -1; an empty needle gives 0, a needle longer than hay gives
     * -1.
     */
    private fun indexOf(hay: ByteArray, needle: ByteArray): Int {
        outer@ for (i in 0..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
