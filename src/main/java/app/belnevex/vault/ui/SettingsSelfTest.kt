/*
 * Runs the vault self-test off the main thread and adds a database check, which opens the database
 * with its key and then tells encrypted from plain by the file's first 16 bytes.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.store.SelfTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSelfTest(app: App, report: MutableState<String?>, busy: MutableState<Boolean>) {
    val txt = withContext(Dispatchers.Default) { SelfTest.run(app.vault) + "\n" + dbCheck(app) }
    report.value = txt
    busy.value = false
}

internal fun dbCheck(app: App): String =
    try {
        // открывает базу по ключу; при неверном ключе бросает исключение
        app.dbHolder.get().openHelper.writableDatabase
        val db = app.getDatabasePath("belnevex.db")
        val head = ByteArray(16)
        db.inputStream().use { it.read(head) }
        // A plain SQLite file starts with the text "SQLite format 3", decoded as ISO-8859-1 so
        // each byte maps to one char; any other header is reported as encrypted.
        if (String(head, Charsets.ISO_8859_1).startsWith("SQLite format 3")) "База данных: НЕ зашифрована"
        else "База данных: зашифрована"
    } catch (e: Exception) {
        "База данных: ошибка проверки (${e.message})"
    }
