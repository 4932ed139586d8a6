package app.belnevex.vault.store

import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptingOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Хранилище зашифрованных файлов в одной папке; имена файлов — UUID.
 * Импорт пишет в файл хранилища напрямую, шифруя на лету.
 */
class Vault @JvmOverloads constructor(
    val dir: File,
    createDirectory: Boolean = true,
    /** Возвращает ключ шифрования данных (DEK). */
    private val dekProvider: () -> ByteArray,
) {
    init {
        // Папку создаём только по запросу.
        if (createDirectory) dir.mkdirs()
    }

    fun newId(): String = UUID.randomUUID().toString()

    /**
     * require rejects any name not in lowercase UUID form, so id cannot carry path separators or
     * "..".
     */
    fun file(id: String): File = File(dir, id.also { require(ID_REGEX.matches(it)) { "bad id" } })

    fun exists(id: String): Boolean = file(id).exists()

    /**
     * listFiles returns null when dir is missing or unreadable, which yields an empty list.
     */
    fun list(): List<String> = dir.listFiles()?.map { it.name }
        ?.filter { ID_REGEX.matches(it) }?.sorted() ?: emptyList()

    /**
     * Each open fetches the key again from dekProvider.
     */
    fun openReader(id: String) = EncryptedFileReader(file(id), dekProvider())

    fun openWriter(id: String) = EncryptingOutputStream(file(id), dekProvider())

    /** Импорт из потока: пишет сразу в файл хранилища; при ошибке файл удаляется. */
    fun importFrom(input: InputStream): Imported {
        val id = newId()
        val f = file(id)
        try {
            // use closes the writer before size is returned. size is the count of plaintext bytes
            // copied.
            val size = openWriter(id).use { out -> input.copyTo(out, bufferSize = 256 * 1024) }
            return Imported(id, size)
        } catch (e: Throwable) {
            // Removes whatever was written. Other throwables are wrapped so callers only see
            // IOException.
            f.delete()
            throw if (e is IOException) e else IOException(e)
        }
    }

    fun delete(id: String): Boolean = file(id).delete()

    // --- Частичные файлы ---
    // Держим их в отдельной папке partial/ рядом с папкой хранилища, чтобы list() их не видел.
    // В хранилище файл попадает через rename.
    private val partialDir: File by lazy {
        // Sibling of dir, created on first access even when createDirectory is false.
        File(dir.parentFile, "partial").also { it.mkdirs() }
    }

    /**
     * Same id check as file(), so a partial and its committed file share a name.
     */
    fun partialFile(id: String): File =
        File(partialDir, id.also { require(ID_REGEX.matches(it)) { "bad id" } })

    /** Писатель частичного файла. */
    fun openPartialWriter(id: String): EncryptingOutputStream =
        EncryptingOutputStream(partialFile(id), dekProvider())

    /** Продолжает запись частичного файла с переданным хешем. */
    fun resumePartialWriter(id: String, digest: MessageDigest): EncryptingOutputStream =
        EncryptingOutputStream.resume(partialFile(id), dekProvider(), digest)

    /** Переносит частичный файл в хранилище одним rename. */
    fun commitPartial(id: String): Boolean = partialFile(id).renameTo(file(id))

    fun deletePartial(id: String): Boolean = partialFile(id).delete()

    /** Идентификаторы частичных файлов. */
    fun partials(): List<String> = partialDir.listFiles()?.map { it.name }
        ?.filter { ID_REGEX.matches(it) } ?: emptyList()

    companion object {
        // Matches the lowercase form produced by newId().
        private val ID_REGEX =
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }

}
