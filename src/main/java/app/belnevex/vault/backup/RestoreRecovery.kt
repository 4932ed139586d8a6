package app.belnevex.vault.backup

import android.content.Context
import java.io.File
import java.io.IOException

/** The files every restore must swap and recovery must salvage. */
internal object RestoreRecovery {
    private fun journal(context: Context): File =
        File(context.noBackupFilesDir, "restore.journal")

    private fun targets(context: Context): List<File> {
        // The WAL, shared-memory and rollback-journal side files are swapped along with the
        // database, so it never pairs with stale ones.
        val db = context.getDatabasePath("belnevex.db")
        return listOf(
            File(context.filesDir, "vault"),
            db,
            File(db.path + "-wal"),
            File(db.path + "-shm"),
            File(db.path + "-journal"),
            File(context.noBackupFilesDir, "dek.bin"),
        )
    }

    /** Settles any earlier restore, then returns a swap over the fixed target set. */
    fun transaction(context: Context): RestoreSwap {
        // Settle an interrupted restore first so a new swap never starts over its leftovers; this
        // throws if a stash remains without a journal.
        recover(context)
        return RestoreSwap(journal(context), targets(context))
    }

    /** True while a restore's recovery journal is still on disk. */
    fun pending(context: Context): Boolean = journal(context).exists()

    fun recover(context: Context) {
        val journal = journal(context)
        val targets = targets(context)
        if (!journal.exists()) {
            // No journal but a leftover rollback stash: refuse rather than guess.
            if (targets.any { File(it.path + ".restore-old").exists() }) {
                throw IOException(
                    "Найдены остатки прежнего восстановления. Существующие данные сохранены; обратись в поддержку",
                )
            }
        }
        RestoreSwap.recover(journal, targets)
    }
}
