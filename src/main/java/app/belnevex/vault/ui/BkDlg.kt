package app.belnevex.vault.ui

import android.net.Uri

import app.belnevex.vault.backup.BackupCheckEstimate

/**
 * Which backup dialog is showing (or none), plus each open dialog's data.
 */
internal sealed interface BkDlg {
    object None : BkDlg
    object CreatePw : BkDlg
    data class VerifyPw(val uri: Uri) : BkDlg
    data class RestorePw(val uri: Uri) : BkDlg
    data class FullVerifyPw(val uri: Uri, val estimate: BackupCheckEstimate) : BkDlg
    /**
     * Arrays compare by identity, so ConfirmRestore values are equal only when they share one pw
     * array.
     */
    data class ConfirmRestore(val uri: Uri, val pw: CharArray) : BkDlg
}
