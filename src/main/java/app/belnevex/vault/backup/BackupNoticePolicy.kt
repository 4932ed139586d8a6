/*
 * Shows the backup notice on every fifth opening when objects exist and it isn't dismissed, once
 * per opening.
 */
package app.belnevex.vault.backup

object BackupNoticePolicy {
    fun shouldShow(
        objectCount: Int,
        dismissed: Boolean,
        opening: Long,
        lastShownOpening: Long,
    ): Boolean = objectCount > 0 && !dismissed &&
        opening > 0 && opening % 5 == 0L &&
        opening != lastShownOpening
}
