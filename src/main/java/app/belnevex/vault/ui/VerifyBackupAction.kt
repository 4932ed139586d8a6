package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

import app.belnevex.vault.backup.BackupManager
import app.belnevex.vault.library.LibraryLogic

import java.util.concurrent.CancellationException

/**
 * Проверка целостности копии, `pw` затирается в `finally` при любом исходе.
 */
internal suspend fun verifyBackupAction(
    manager: BackupManager,
    dlg: BackupDialog.VerifyPw,
    pw: CharArray,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // This function takes ownership of pw. It is wiped afterwards, so the caller must not
        // reuse the array.
        val result = manager.verify(dlg.uri, pw)
        status.value = "Копия целая: ${result.countLabel()}, ${LibraryLogic.formatSize(result.bytes)}."
    } catch (e: CancellationException) {
        throw e // отмена корутины не ошибка: не превращаем её в текст для человека
    } catch (e: Throwable) {
        status.value = "Копия не прошла проверку: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        pw.fill('\u0000') // затереть пароль, он больше не нужен
        // Also runs when cancellation is rethrown, so busy never stays set.
        busy.value = false
    }
}
