package app.belnevex.vault.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.belnevex.vault.App
import app.belnevex.vault.backup.BackupCheckStep
import app.belnevex.vault.backup.BackupManager
import app.belnevex.vault.backup.PendingBackupPassword
import app.belnevex.vault.library.LibraryLogic
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Резервная копия: создать, проверить (быстро или полностью) и восстановить.
 * [withRestore] = false (экран после пробного периода) оставляет копию и проверки без восстановления.
 */
@Composable
fun BackupSection(app: App, withRestore: Boolean = true) {
    val scope = rememberCoroutineScope()
    val manager = remember { BackupManager(app) }
    // The password waits here while the system picker is open, even if the activity is recreated.
    val pending: PendingBackupPassword = viewModel()
    val dialog = remember { mutableStateOf<BackupDialog>(BackupDialog.None) }
    val status = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<String?>(null) }
    val pw = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }

    val createPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
        CreateBackupPickCallback(app, pending, dialog, status, busy, scope, progress, manager, confirm),
    )
    val verifyPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        app.session.externalUi = false
        if (uri != null) dialog.value = BackupDialog.VerifyPw(uri)
    }
    val fullPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(), FullCheckPickCallback(app, scope, dialog, status, manager, busy),
    )
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        app.session.externalUi = false
        if (uri != null) dialog.value = BackupDialog.RestorePw(uri)
    }
    fun pick(picker: ActivityResultLauncher<Array<String>>) {
        launchDocumentPicker({ app.session.externalUi = it }) { picker.launch(arrayOf("*/*")) }?.let { status.value = it }
    }
    fun closeDialog() { pw.value = ""; confirm.value = ""; dialog.value = BackupDialog.None }

    Section("Резервная копия") {
        Hint("Один файл под твоим паролем: вся библиотека, ключ данных и настройки. Храни его вне телефона; без пароля копию не открыть.")
        val last = app.settings.lastBackupAt
        Hint(if (last > 0) "Последняя копия: ${dateText(last)}" else "Копий ещё не было.")
        val idle = !busy.value
        Button(onClick = { closeDialog(); dialog.value = BackupDialog.CreatePw }, Modifier.fillMaxWidth(), enabled = idle) { Text("Создать копию") }
        OutlinedButton(onClick = { pick(verifyPicker) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Проверить копию") }
        OutlinedButton(onClick = { pick(fullPicker) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Полная проверка копии") }
        if (withRestore) {
            OutlinedButton(onClick = { pick(restorePicker) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Восстановить из копии") }
        }
        progress.value?.let { Hint(it) }
        status.value?.let { StatusText(it) }
    }

    when (val d = dialog.value) {
        BackupDialog.None -> Unit
        BackupDialog.CreatePw -> PasswordDialog(
            "Пароль копии", "Запомни его: без пароля копию не восстановить.", pw, "Выбрать файл",
            ready = pw.value.isNotEmpty() && pw.value == confirm.value, onDismiss = ::closeDialog,
            confirm = confirm,
        ) {
            pending.prepare(pw.value.toCharArray())
            pw.value = ""
            // The dialog closes when the picker answers (onCreateBackupFilePicked).
            launchDocumentPicker({ app.session.externalUi = it }) {
                createPicker.launch("Povi-${LocalDate.now()}.vobk")
            }?.let { pending.discard(); closeDialog(); status.value = it }
        }
        is BackupDialog.VerifyPw -> PasswordDialog("Проверить копию", "Копия читается целиком, ничего не меняется.", pw, "Проверить", onDismiss = ::closeDialog) {
            val chars = pw.value.toCharArray()
            closeDialog(); busy.value = true; status.value = "Проверяю копию…"
            scope.launch { verifyBackupAction(manager, d, chars, status, busy) }
        }
        is BackupDialog.FullVerifyPw -> PasswordDialog(
            "Полная проверка",
            "Копия распаковывается во временную папку и проверяется, как перед восстановлением. " +
                "Нужно места: ${d.estimate.minimumBytes?.let(LibraryLogic::formatSize) ?: "неизвестно"}, " +
                "свободно: ${LibraryLogic.formatSize(d.estimate.freeBytes)}.",
            pw, "Проверить", onDismiss = ::closeDialog,
        ) {
            val chars = pw.value.toCharArray()
            closeDialog(); busy.value = true; status.value = "Проверяю копию…"
            scope.launch { fullVerifyAction(manager, d, chars, status, progress, busy) }
        }
        is BackupDialog.RestorePw -> PasswordDialog("Восстановить из копии", "Пароль, с которым копия создана.", pw, "Далее", onDismiss = ::closeDialog) {
            val chars = pw.value.toCharArray()
            closeDialog()
            dialog.value = BackupDialog.ConfirmRestore(d.uri, chars)
        }
        is BackupDialog.ConfirmRestore -> AlertDialog(
            onDismissRequest = { d.pw.fill('\u0000'); closeDialog() },
            title = { Text("Заменить библиотеку?") },
            text = { Text("Всё, что сейчас в Povi, заменится содержимым копии, а приложение заблокируется.") },
            confirmButton = {
                TextButton(onClick = {
                    closeDialog(); busy.value = true; status.value = "Восстанавливаю…"
                    scope.launch { restoreBackupAction(manager, d, status, busy) }
                }) { Text("Восстановить") }
            },
            dismissButton = { TextButton(onClick = { d.pw.fill('\u0000'); closeDialog() }) { Text("Отмена") } },
        )
    }
}

/** A password (and, with [confirm], its repeat) in a dialog; [ready] enables the action. */
@Composable
private fun PasswordDialog(
    title: String,
    text: String,
    pw: MutableState<String>,
    action: String,
    ready: Boolean = pw.value.isNotEmpty(),
    onDismiss: () -> Unit,
    confirm: MutableState<String>? = null,
    onAction: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Hint(text)
                PrivateTextField(pw.value, { pw.value = it }, "Пароль", inputType = 1)
                if (confirm != null) PrivateTextField(confirm.value, { confirm.value = it }, "Ещё раз", inputType = 1)
            }
        },
        confirmButton = { TextButton(onClick = onAction, enabled = ready) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** The picked file for the full check: its size and the free room are shown before the password. */
internal fun onFullCheckFilePicked(
    app: App,
    scope: CoroutineScope,
    dialog: MutableState<BackupDialog>,
    status: MutableState<String?>,
    manager: BackupManager,
    busy: MutableState<Boolean>,
    uri: Uri?,
) {
    // Пикер закрыт.
    app.session.externalUi = false
    if (uri == null) return
    status.value = null
    busy.value = true
    scope.launch {
        try { dialog.value = BackupDialog.FullVerifyPw(uri, manager.fullCheckEstimate(uri)) } finally { busy.value = false }
    }
}

/** The file to create the copy in: the password waiting in [pendingPassword] is used once and wiped. */
internal fun onCreateBackupFilePicked(
    app: App,
    pendingPassword: PendingBackupPassword,
    dialog: MutableState<BackupDialog>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    progress: MutableState<String?>,
    manager: BackupManager,
    confirm: MutableState<String>,
    uri: Uri?,
) {
    // Пикер закрыт.
    app.session.externalUi = false
    dialog.value = BackupDialog.None
    confirm.value = ""
    if (uri == null) { pendingPassword.discard(); return }
    val pw = pendingPassword.consume() ?: return
    busy.value = true
    status.value = null
    scope.launch {
        backupJob(pw, status, progress, busy, "Не удалось создать копию") {
            val result = manager.create(uri, pw) { done, total -> progress.value = "Создаю копию: ${done * 100 / total}%" }
            app.settings.lastBackupAt = System.currentTimeMillis()
            "Копия создана: ${result.countLabel()}, ${LibraryLogic.formatSize(result.bytes)}."
        }
    }
}

/** Полная проверка: копия распаковывается во временную папку и проверяется как библиотека; `pw` затирается. */
private suspend fun fullVerifyAction(
    manager: BackupManager,
    dialog: BackupDialog.FullVerifyPw,
    pw: CharArray,
    status: MutableState<String?>,
    progress: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    backupJob(pw, status, progress, busy, "Копия не прошла проверку") {
        val result = manager.fullVerify(dialog.uri, pw) { p ->
            progress.value = if (p.step == BackupCheckStep.READING) {
                "Читаю копию: ${LibraryLogic.formatSize(p.bytes)}" + (p.archiveBytes?.let { " из ${LibraryLogic.formatSize(it)}" } ?: "")
            } else "Проверяю библиотеку: ${p.checkedFiles} из ${p.totalFiles}"
        }
        "Полная проверка пройдена: ${result.countLabel()}, ${LibraryLogic.formatSize(result.bytes)}."
    }
}

/** A long backup job: its result text, or [failure] with the error, goes to [status]; then `pw` is wiped and progress cleared. */
private suspend fun backupJob(
    pw: CharArray,
    status: MutableState<String?>,
    progress: MutableState<String?>,
    busy: MutableState<Boolean>,
    failure: String,
    job: suspend () -> String,
) {
    try {
        status.value = job()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        status.value = "$failure: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        pw.fill('\u0000')
        progress.value = null
        busy.value = false
    }
}
