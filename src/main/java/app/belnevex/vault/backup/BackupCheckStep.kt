/*
 * The two stages a backup check reports progress for.
 */
package app.belnevex.vault.backup

enum class BackupCheckStep { READING, LIBRARY }
