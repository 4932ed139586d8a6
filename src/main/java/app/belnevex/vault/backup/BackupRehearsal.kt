/*
 * Restores a backup archive into a temporary workspace under `parent`, validates the restored
 * library and returns the archive's result with video and photo counts added. `run` first clears
 * stale workspaces and checks free space against the archive size. It then streams the archive
 * through `BackupCandidateReader`, re-checking space before each "db" or "f/" entry and after
 * every 8 MiB of plaintext, and reporting progress every 1 MiB. The validator then runs a full
 * check. The workspace and candidate are closed by their `use` blocks, and cancellation is checked
 * between stages.
 */
package app.belnevex.vault.backup

import app.belnevex.vault.crypto.BackupFormat
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Восстанавливает резервную копию во временный каталог и проверяет полученную библиотеку. */
class BackupRehearsal(
    private val validator: BackupLibraryValidator,
    private val usableSpace: (File) -> Long = { it.usableSpace }
) {
    suspend fun run(
        parent: File,
        openInput: () -> InputStream,
        password: CharArray,
        archiveBytes: Long?,
        onProgress: (BackupCheckProgress) -> Unit = {}
    ): BackupResult {
        currentCoroutineContext().ensureActive()
        // `mkdirs` returns false when the folder already exists, so only a missing, non-directory
        // path fails.
        if (!parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Не удалось создать временную папку проверки")
        }
        BackupCheckWorkspace.clearStale(parent)
        currentCoroutineContext().ensureActive()
        // An unknown or negative archive size falls back to `RESERVE` alone; a 100 MiB archive
        // needs 132 MiB free.
        requireSpace(parent, minimumBytes(archiveBytes) ?: RESERVE)
        var bytesRead = 0L
        var nextSpaceCheck = SPACE_STEP
        var nextProgress = PROGRESS_STEP
        var dbBytes = 0L
        return BackupCheckWorkspace.create(parent).use { workspace ->
            val root = workspace.root
            onProgress(BackupCheckProgress(BackupCheckStep.READING, 0, archiveBytes))
            currentCoroutineContext().ensureActive()
            openInput().use { input ->
                val candidate = BackupCandidateReader.read(
                    input = input,
                    password = password,
                    root = root,
                    beforeEntry = { entry: BackupFormat.Entry ->
                        if (entry.name == "db") dbBytes = entry.length
                        if (entry.name == "db" || entry.name.startsWith("f/")) {
                            // This is the archive bytes not yet read; with an unknown size it is
                            // 0, so the entry length alone sets the reserve.
                            val remaining = if (archiveBytes == null) 0L else {
                                (archiveBytes - bytesRead).coerceAtLeast(0L)
                            }
                            val payloadReserve = max(entry.length, remaining)
                            // Example: a 5 MiB entry with 40 MiB of archive remaining and a 10 MiB
                            // db needs 40 + 10 + 32 = 82 MiB free.
                            requireSpace(root, safeAdd(safeAdd(payloadReserve, dbBytes), RESERVE))
                        }
                    }
                ) { plaintextBytes ->
                    bytesRead = Math.addExact(bytesRead, plaintextBytes)
                    if (bytesRead >= nextSpaceCheck) {
                        requireSpace(root, safeAdd(dbBytes, RESERVE))
                        // The next threshold counts from the current total, not the previous
                        // threshold, so one large chunk triggers only one check.
                        nextSpaceCheck = safeAdd(bytesRead, SPACE_STEP)
                    }
                    if (bytesRead >= nextProgress) {
                        onProgress(BackupCheckProgress(BackupCheckStep.READING, bytesRead, archiveBytes))
                        nextProgress = safeAdd(bytesRead, PROGRESS_STEP)
                    }
                }
                candidate.use { validated ->
                    currentCoroutineContext().ensureActive()
                    // The step-based updates can stop below the final total, so this reports the
                    // exact count before the library stage.
                    onProgress(BackupCheckProgress(BackupCheckStep.READING, bytesRead, archiveBytes))
                    onProgress(BackupCheckProgress(BackupCheckStep.LIBRARY, bytesRead, archiveBytes))
                    currentCoroutineContext().ensureActive()
                    val check = validator.validate(validated.database, validated.vault, validated.dek,
                        full = true) { checked, total ->
                        onProgress(BackupCheckProgress(BackupCheckStep.LIBRARY, bytesRead, archiveBytes,
                            checked, total))
                    }
                    currentCoroutineContext().ensureActive()
                    // File and byte counts come from the read archive; only the video and photo
                    // counts come from the validator.
                    validated.result.copy(videos = check.videos, photos = check.photos)
                }
            }
        }
    }

    private fun requireSpace(directory: File, needed: Long) {
        if (usableSpace(directory) < needed) {
            throw IOException("Недостаточно свободного места для полной проверки. Освободи место и повтори проверку")
        }
    }

    companion object {
        const val RESERVE = 32L * 1024 * 1024
        private const val PROGRESS_STEP = 1L * 1024 * 1024
        private const val SPACE_STEP = 8L * 1024 * 1024

        /**
         * Returns null for an unknown or negative size, so callers must supply their own fallback.
         */
        fun minimumBytes(archiveBytes: Long?): Long? {
            if (archiveBytes == null || archiveBytes < 0) return null
            return safeAdd(archiveBytes, RESERVE)
        }

        /**
         * Saturates at `Long.MAX_VALUE` for non-negative `b`, so a huge size produces an
         * unmeetable requirement instead of a wrapped negative one.
         */
        private fun safeAdd(a: Long, b: Long): Long = if (a <= Long.MAX_VALUE - b) a + b else Long.MAX_VALUE
    }
}
