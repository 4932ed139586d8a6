package app.belnevex.vault.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.belnevex.vault.App
import app.belnevex.vault.backup.BackupManager

import kotlinx.coroutines.CoroutineScope

/**
 * Same wrapping for the full check's picker, which takes no password. A null uri is forwarded as is.
 */
internal class FullCheckPickCallback(val app: App, val scope: CoroutineScope, val dialog: MutableState<BackupDialog>, val status: MutableState<String?>, val manager: BackupManager, val busy: MutableState<Boolean>) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onFullCheckFilePicked(app, scope, dialog, status, manager, busy, uri)
}
