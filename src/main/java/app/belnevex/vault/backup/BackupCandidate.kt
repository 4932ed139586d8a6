/*
 * Bundles files, key bytes and a result for a backup; close overwrites dek and settings with zeros
 * in place.
 */
package app.belnevex.vault.backup

import java.io.Closeable
import java.io.File

internal class BackupCandidate(
    val root: File,
    val vault: File,
    val database: File?,
    val dek: ByteArray,
    val settings: ByteArray?,
    val result: BackupResult,
) : Closeable {
    override fun close() {
        dek.fill(0)
        settings?.fill(0)
    }
}
