package app.belnevex.vault.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.belnevex.vault.App
import app.belnevex.vault.backup.BackupManager
import app.belnevex.vault.backup.PendingBackupPassword

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the picker result with everything it needs, so it can be handed over as a plain (Uri?) ->
 * Unit. A null uri is passed on unchanged.
 */
internal class CreateBackupPickCallback(val app: App, val pendingPassword: PendingBackupPassword, val dialog: MutableState<BackupDialog>, val status: MutableState<String?>, val busy: MutableState<Boolean>, val scope: CoroutineScope, val progress: MutableState<String?>, val manager: BackupManager, val confirm: MutableState<String>) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onCreateBackupFilePicked(app, pendingPassword, dialog, status, busy, scope, progress, manager, confirm, uri)
}
