package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState

import app.belnevex.vault.backup.BackupManager

/**
 * Подтверждение восстановления: пароль сносится в `finally` при любом исходе.
 */
internal suspend fun restoreBackupAction(
    manager: BackupManager,
    dlg: BackupDialog.ConfirmRestore,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The password array belongs to the dialog state and is wiped below, so the same dialog
        // cannot use it again.
        val result = manager.restore(dlg.uri, dlg.pw)
        status.value = "Восстановлено: ${result.countLabel()}. " +
            "Приложение заблокировано, войди снова."
    } catch (e: Throwable) {
        status.value = "Восстановить не удалось, данные на месте: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        dlg.pw.fill('0') // затереть пароль, он больше не нужен
        // Cleared in finally so the UI unlocks on success and on failure alike.
        busy.value = false
    }
}
