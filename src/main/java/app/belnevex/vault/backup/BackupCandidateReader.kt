package app.belnevex.vault.backup

import app.belnevex.vault.crypto.BackupFormat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Читает резервную копию во временный каталог и собирает из неё [BackupCandidate], не трогая
 * рабочее хранилище. Набор записей проверяется через [BackupEntries] после чтения всего потока.
 */
object BackupCandidateReader {

    /**
     * Распаковать [input] по паролю [password] под временный каталог [root]: база — в
     * `root/belnevex.db` ([BackupCandidate] получает `null`, если записи `db` нет), файлы медиа — в
     * `root/vault`. [beforeEntry] вызывается в начале каждой записи, [onBytes] — после каждого
     * прочитанного блока и для записей `dek`, `settings`, `meta` с их длиной.
     *
     * Бросает [IOException], если не удалось создать каталог или в копии нет ключа данных длиной
     * 32 байта; отмена проверяется перед каждой записью и при каждом блоке. При ошибке прочитанные
     * ключ и настройки затираются нулями.
     */
    internal suspend fun read(
        input: InputStream,
        password: CharArray,
        root: File,
        beforeEntry: (BackupFormat.Entry) -> Unit = {},
        onBytes: (Long) -> Unit = {},
    ): BackupCandidate {
        coroutineContext.ensureActive()
        val filesDir = File(root, "vault")
        // mkdirs() возвращает false и для уже существующего каталога.
        if (!filesDir.mkdirs() && !filesDir.isDirectory) {
            throw IOException("Не удалось создать временную папку")
        }

        val entries = BackupEntries()
        var dek: ByteArray? = null
        var settings: ByteArray? = null
        var db: File? = null
        var videos: Int? = null
        var photos: Int? = null
        var files = 0
        // Counts only db and media bytes. dek, settings and meta reach onBytes with their declared
        // length but are not added here.
        var bytes = 0L
        try {
            // Уже буферизованный поток повторно не оборачивается.
            val reader = BackupFormat.Reader(
                if (input is BufferedInputStream) input
                else BufferedInputStream(input, 256 * 1024),
                password,
            )
            val buf = ByteArray(64 * 1024)

            // Дочитать текущую запись блоками: при [out] — записать туда, при [count] — учесть в bytes.
            suspend fun drain(out: OutputStream? = null, count: Boolean = false) {
                while (true) {
                    coroutineContext.ensureActive()
                    val n = reader.read(buf, 0, buf.size)
                    if (n < 0) return
                    out?.write(buf, 0, n)
                    // addExact throws instead of wrapping if the running total would pass
                    // Long.MAX_VALUE.
                    if (count) bytes = Math.addExact(bytes, n.toLong())
                    onBytes(n.toLong())
                }
            }

            while (true) {
                coroutineContext.ensureActive()
                val entry = reader.next() ?: break
                entries.accept(entry)
                // The callback runs only after accept returns for this entry.
                beforeEntry(entry)
                when {
                    entry.name == "dek" -> {
                        dek = reader.readAll(32)
                        onBytes(entry.length)
                    }
                    entry.name == "settings" -> {
                        // Настройки читаются целиком, не больше 1 МиБ.
                        settings = reader.readAll(BackupEntries.SETTINGS_LIMIT)
                        onBytes(entry.length)
                    }
                    entry.name == "meta" -> {
                        // Сводка для превью: не разобралась — счётчики остаются null.
                        val raw = reader.readAll(BackupEntries.META_LIMIT)
                        val meta = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
                        // A missing or negative count becomes null; "videos": -3 gives null, not
                        // -3.
                        videos = meta?.optInt("videos", -1)?.takeIf { it >= 0 }
                        photos = meta?.optInt("photos", -1)?.takeIf { it >= 0 }
                        raw.fill(0)
                        onBytes(entry.length)
                    }
                    entry.name == "db" -> {
                        val out = File(root, "belnevex.db").also { db = it }
                        BufferedOutputStream(out.outputStream()).use {
                            drain(it, true)
                        }
                    }
                    // Файлы медиа: имя файла идёт после префикса `f/`.
                    entry.name.startsWith("f/") -> {
                        val target = File(filesDir, entry.name.substring(2))
                        val base = filesDir.canonicalPath + File.separator
                        // The separator is appended so that a sibling such as "vault2" fails the
                        // prefix test. A name that resolves to filesDir itself, like a bare "f/",
                        // fails it too, as do names that climb out with "..".
                        if (!target.canonicalPath.startsWith(base)) {
                            throw IOException("Недопустимое имя файла в копии")
                        }
                        BufferedOutputStream(target.outputStream()).use {
                            drain(it, true)
                        }
                        files++
                    }
                    // Прочие записи дочитываются вхолостую.
                    else -> drain()
                }
            }
            // Итоговая проверка набора записей после чтения всего потока.
            entries.finish()
            // entries.finish() runs first, so a set error is reported before a missing key.
            val key = dek ?: throw IOException("В копии нет ключа данных")
            // A key shorter than 32 bytes is rejected with the same message as a missing one.
            if (key.size != 32) throw IOException("В копии нет ключа данных")
            return BackupCandidate(root, filesDir, db, key, settings,
                BackupResult(files, bytes, videos, photos))
        } catch (t: Throwable) {
            // This also catches cancellation and the ArithmeticException from addExact, so the key
            // and settings are zeroed on every failure path before rethrowing.
            dek?.fill(0)
            settings?.fill(0)
            throw t
        }
    }
}
