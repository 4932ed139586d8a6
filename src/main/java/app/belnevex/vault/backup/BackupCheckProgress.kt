/*
 * Snapshot of a backup check's step, bytes read and files checked.
 */
package app.belnevex.vault.backup

data class BackupCheckProgress(
    val step: BackupCheckStep,
    val bytes: Long = 0,
    val archiveBytes: Long? = null,
    val checkedFiles: Int = 0,
    val totalFiles: Int = 0,
)
