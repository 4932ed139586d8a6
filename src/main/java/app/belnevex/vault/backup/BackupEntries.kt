/*
 * Checks a backup package entry by entry, then for completeness. Every accept() call must come
 * before finish(), because both read the shared name set and file counter. Any broken rule throws
 * IOException and rejects the whole package.
 */
package app.belnevex.vault.backup

import app.belnevex.vault.crypto.BackupFormat
import java.io.IOException

/**
 * Локальные правила состава экспорта поверх общего формата.
 */
class BackupEntries {
    /**
     * Records only names under the uniqueness rule.
     */
    private val seen = HashSet<String>()
    private var files = 0

    /** Принимает запись или сообщением отклоняет весь пакет. */
    @Throws(IOException::class)
    fun accept(entry: BackupFormat.Entry) {
        val name = entry.name
        // Other names skip every check here.
        val unique = name == "dek" ||
            name == "db" ||
            name == "settings" ||
            name == "meta" ||
            name.startsWith("f/")
        if (unique && !seen.add(name)) {
            throw IOException("Повторная запись в копии: $name")
        }
        when {
            // The data key must be exactly 32 bytes long.
            name == "dek" && entry.length != 32L ->
                throw IOException("Неверный ключ данных в копии")
            name == "db" && entry.length == 0L ->
                throw IOException("Пустая база в копии")
            name == "settings" && entry.length > SETTINGS_LIMIT ->
                throw IOException("Слишком большие настройки в копии")
            name == "meta" && entry.length > META_LIMIT ->
                throw IOException("Слишком большая сводка в копии")
            name.startsWith("f/") -> {
                // The rest after "f/" must be a lowercase hex id grouped 8-4-4-4-12, so uppercase
                // fails.
                if (!ID.matches(name.substring(2))) {
                    throw IOException("Неверное имя файла в копии")
                }
                files++
            }
        }
    }

    /** Проверяет обязательную полноту пакета после accept(). */
    @Throws(IOException::class)
    fun finish() {
        if ("dek" !in seen) throw IOException("В копии нет ключа данных")
        // Without files, the database may be absent.
        if (files > 0 && "db" !in seen) {
            throw IOException("В копии нет базы библиотеки")
        }
    }

    companion object {
        /**
         * Exactly 1048576 bytes still passes, as the check is strictly greater.
         */
        const val SETTINGS_LIMIT = 1024 * 1024
        const val META_LIMIT = 64 * 1024
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
