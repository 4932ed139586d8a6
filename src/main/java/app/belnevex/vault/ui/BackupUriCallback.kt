package app.belnevex.vault.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.belnevex.vault.App
import app.belnevex.vault.backup.BackupManager

import kotlinx.coroutines.CoroutineScope

/**
 * Same wrapping for the picker without a password. A null uri is forwarded as is.
 */
internal class BackupUriCallback(val app: App, val scope: CoroutineScope, val dialog: MutableState<BackupDialog>, val status: MutableState<String?>, val manager: BackupManager, val busy: MutableState<Boolean>) : (Uri?) -> Unit {
  public override fun invoke(uri: Uri?): Unit = onBackupUriPicked(app, scope, dialog, status, manager, busy, uri)
}
