package app.belnevex.vault.ui

import android.net.Uri

import app.belnevex.vault.backup.BackupCheckEstimate

/**
 * Which backup dialog is showing (or none), plus each open dialog's data.
 */
internal sealed interface BackupDialog {
    object None : BackupDialog
    object CreatePw : BackupDialog
    data class VerifyPw(val uri: Uri) : BackupDialog
    data class RestorePw(val uri: Uri) : BackupDialog
    data class FullVerifyPw(val uri: Uri, val estimate: BackupCheckEstimate) : BackupDialog
    /**
     * Arrays compare by identity, so ConfirmRestore values are equal only when they share one pw
     * array.
     */
    data class ConfirmRestore(val uri: Uri, val pw: CharArray) : BackupDialog
}
