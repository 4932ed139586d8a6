/*
 * Sizes for a backup check; archive and minimum sizes may be unknown.
 */
package app.belnevex.vault.backup

data class BackupCheckEstimate(
    val archiveBytes: Long?,
    val freeBytes: Long,
    val minimumBytes: Long?,
)
