/*
 * Creates a uniquely named temporary check directory guarded by a lock on a sibling hidden lock
 * file, and deletes both on close. create takes the lock before making the directory, so the
 * directory only appears once its lock is held. clearStale deletes matching leftover directories
 * only when it can take their lock itself. close runs every cleanup step even after a failure and
 * throws the first error with later ones suppressed.
 */
package app.belnevex.vault.backup

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.util.UUID

internal class BackupCheckWorkspace private constructor(
    val root: File,
    private val leaseFile: File,
    private val channel: FileChannel,
    private val lease: FileLock,
) : Closeable {
    override fun close() {
        // Later failures are attached to the first as suppressed, so none is lost.
        var first: Throwable? = null
        fun closeStep(step: () -> Unit) {
            try {
                step()
            } catch (error: Throwable) {
                if (first == null) first = error else first!!.addSuppressed(error)
            }
        }
        closeStep { if (!root.deleteRecursively()) throw IOException("Не удалось удалить временные файлы проверки") }
        closeStep { lease.release() }
        closeStep { channel.close() }
        // The lock file goes only once the directory is gone, so a leftover directory keeps its
        // lock file for clearStale.
        if (!root.exists()) closeStep { Files.deleteIfExists(leaseFile.toPath()) }
        first?.let { throw it }
    }

    companion object {
        /**
         * Matches names made by create: "check-" plus a lowercase UUID string.
         */
        private val NAME = Regex("check-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private fun leaseFile(parent: File, name: String) = File(parent, ".$name.lock")

        @Throws(IOException::class)
        fun create(parent: File): BackupCheckWorkspace {
            val root = File(parent, "check-${UUID.randomUUID()}")
            val lock = leaseFile(parent, root.name)
            val channel = RandomAccessFile(lock, "rw").channel
            var lease: FileLock? = null
            try {
                // tryLock returns null when another process holds the lock.
                lease = channel.tryLock() ?: throw IOException("Не удалось открыть временную папку проверки")
                if (!root.mkdir()) throw IOException("Не удалось создать временную папку проверки")
                return BackupCheckWorkspace(root, lock, channel, lease)
            } catch (error: Throwable) {
                runCatching { lease?.release() }.onFailure { error.addSuppressed(it) }
                runCatching { channel.close() }.onFailure { error.addSuppressed(it) }
                // The lock file is kept if the directory exists, matching close.
                if (!root.exists()) runCatching { Files.deleteIfExists(lock.toPath()) }.onFailure { error.addSuppressed(it) }
                throw error
            }
        }

        @Throws(IOException::class)
        fun clearStale(parent: File) {
            // A null listing, as for a missing or unreadable parent, is treated as empty.
            parent.listFiles().orEmpty().forEach { candidate ->
                if (!candidate.isDirectory || !NAME.matches(candidate.name) || Files.isSymbolicLink(candidate.toPath())) return@forEach
                val lease = leaseFile(parent, candidate.name)
                if (Files.isSymbolicLink(lease.toPath())) return@forEach
                // Opening with "rw" creates the lock file if it is missing.
                val cleared = RandomAccessFile(lease, "rw").channel.use { channel ->
                    // A lock already held inside this process means the workspace is still in use.
                    val lock = try {
                        channel.tryLock()
                    } catch (_: OverlappingFileLockException) {
                        null
                    }
                    // A null lock means another holder, so the directory is left alone; otherwise
                    // it is deleted while the lock is held.
                    lock?.use {
                        if (!candidate.deleteRecursively()) throw IOException("Не удалось удалить временные файлы предыдущей проверки")
                        true
                    } ?: false
                }
                // The lock file is removed only after its directory was cleared under the lock.
                if (cleared) Files.deleteIfExists(lease.toPath())
            }
        }
    }
}
