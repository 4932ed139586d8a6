/*
 * Swaps restored files into place behind a write-ahead journal, so an interrupted restore can be
 * undone or completed. Each replace records the target in the journal, renames the current file to
 * a .restore-old sibling, then renames the source over it. finish marks the journal committed and
 * drops the old copies. Without a journal, rollback undoes the renames from the in-memory list.
 * With one, rollback and any later process call recover, which rolls back or completes by the
 * committed flag.
 */
package app.belnevex.vault.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * Заменяет файлы восстановления журналируемо: старая копия переносится рядом,
 * новая ставится на место, а при любой ошибке старые устанавливаются обратно.
 * После приложения журнал помечается committed, и намеренная очистка переживает
 * смерть процесса; `.restore-old` удаляются только после фиксации журнала.
 */
class RestoreSwap(
    private val journal: File? = null,
    private val targets: List<File> = emptyList(),
    private val afterCommit: () -> Unit = {},
    private val move: (File, File) -> Boolean = { from, to -> from.renameTo(to) },
) {
    // saved and installed mark which renames of replace succeeded, so in-memory rollback undoes
    // only those. Only existed is written to the journal.
    private data class Change(
        val target: File,
        val old: File,
        val existed: Boolean,
        var saved: Boolean = false,
        var installed: Boolean = false,
    )

    private val changes = mutableListOf<Change>()

    // A leftover journal means an earlier swap was neither rolled back nor cleaned up, so recover
    // must run before a new swap uses the same journal.
    init {
        journal?.let {
            if (it.exists()) {
                throw IOException("Не завершено предыдущее восстановление")
            }
        }
    }

    fun replace(target: File, source: File? = null) {
        val old = File("${target.path}.restore-old")
        if (old.exists()) {
            throw IOException("Осталась предыдущая копия: ${old.name}")
        }
        // Journal entries store the target's index in targets, so a file outside that list could
        // not be recorded or recovered.
        if (journal != null && target !in targets) {
            throw IOException("Неизвестный файл восстановления")
        }
        if (changes.any { it.target == target }) {
            throw IOException("Повторная замена файла")
        }
        val change = Change(target, old, target.exists())
        changes += change
        // The journal is written before either rename, so after a crash recover knows every target
        // that may have been touched. An entry whose renames never ran still reads consistently:
        // existed with target present, or not existed with no old copy.
        persist(committed = false)
        if (target.exists()) {
            if (!move(target, old)) {
                throw IOException("Не удалось сохранить ${target.name}")
            }
            change.saved = true
        }
        if (source != null) {
            if (!move(source, target)) {
                throw IOException("Не удалось установить ${target.name}")
            }
            change.installed = true
        }
    }

    fun rollback(cause: Throwable) {
        journal?.let {
            try {
                recover(it, targets, move)
            } catch (cleanup: Exception) {
                cause.addSuppressed(cleanup)
            }
            return
        }
        // Later replacements are undone first. A target is deleted only if this swap installed it,
        // and a saved copy is renamed back. Each failure is added to cause as suppressed and the
        // loop goes on.
        changes.asReversed().forEach { change ->
            try {
                if (
                    change.installed &&
                    change.target.exists() &&
                    !change.target.deleteRecursively()
                ) {
                    throw IOException("Не удалось убрать ${change.target.name}")
                }
                if (change.saved && !move(change.old, change.target)) {
                    throw IOException("Не удалось вернуть ${change.target.name}; копия в ${change.old}")
                }
            } catch (cleanup: Exception) {
                cause.addSuppressed(cleanup)
            }
        }
    }

    fun finish() {
        persist(committed = true)
        afterCommit()
        // If any old copy cannot be removed, the committed journal is kept so a later recover
        // finishes the deletion. The new files stay installed either way.
        if (changes.filter { it.existed }.any { it.old.exists() && !it.old.deleteRecursively() }) {
            return
        }
        journal?.delete()
    }

    // The layout is a magic int, a committed byte, a count int, then an index int and an existed
    // byte per change, followed by a SHA-256 of those bytes. That gives 41 + 5n bytes, so one
    // change makes 46.
    private fun persist(committed: Boolean) {
        val journal = journal ?: return
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            out.writeInt(MAGIC)
            out.writeBoolean(committed)
            out.writeInt(changes.size)
            changes.forEach { change ->
                out.writeInt(targets.indexOf(change.target))
                out.writeBoolean(change.existed)
            }
        }
        val payload = buffer.toByteArray()
        journal.parentFile?.mkdirs()
        // The record is synced to a sibling temp file before the rename, so the journal path holds
        // either the previous record or the complete new one.
        val temporary = File("${journal.path}.tmp")
        FileOutputStream(temporary).use { out ->
            out.write(payload)
            out.write(sha(payload))
            out.fd.sync()
        }
        if (!temporary.renameTo(journal)) {
            throw IOException("Не удалось сохранить журнал восстановления")
        }
    }

    companion object {
        private const val MAGIC = 0x52535431

        private fun sha(bytes: ByteArray) = MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)

        fun recover(
            journal: File,
            targets: List<File>,
            move: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
        ) {
            if (!journal.exists()) return
            // These bounds match the persist layout: with two targets, only 41 to 51 bytes pass.
            val maxBytes = 41L + targets.size * 5L
            val journalBytes = journal.length()
            if (journalBytes !in 41..maxBytes) {
                throw IOException("Повреждён журнал восстановления")
            }
            val bytes = journal.readBytes()
            val payload = bytes.copyOfRange(0, bytes.size - 32)
            if (!MessageDigest.isEqual(sha(payload), bytes.copyOfRange(bytes.size - 32, bytes.size))) {
                throw IOException("Повреждён журнал восстановления")
            }
            val changes = mutableListOf<Pair<File, Boolean>>()
            val committed = DataInputStream(ByteArrayInputStream(payload)).use { input ->
                if (input.readInt() != MAGIC) {
                    throw IOException("Неизвестный журнал восстановления")
                }
                val state = input.readUnsignedByte()
                if (state !in 0..1) throw IOException("Повреждён журнал восстановления")
                val committed = state == 1
                val count = input.readInt()
                if (count !in 0..targets.size) {
                    throw IOException("Повреждён журнал восстановления")
                }
                // seen rejects a repeated index, mirroring the duplicate check in replace.
                val seen = mutableSetOf<Int>()
                repeat(count) {
                    val index = input.readInt()
                    if (index !in targets.indices || !seen.add(index)) {
                        throw IOException("Повреждён журнал восстановления")
                    }
                    val existed = input.readUnsignedByte().also {
                        if (it !in 0..1) throw IOException("Повреждён журнал восстановления")
                    } == 1
                    changes += targets[index] to existed
                }
                if (input.read() != -1) {
                    throw IOException("Повреждён журнал восстановления")
                }
                committed
            }
            if (!committed) {
                // All entries are validated before any file moves, so an inconsistent journal
                // throws without a partial rollback.
                changes.forEach { (target, existed) ->
                    val old = File("${target.path}.restore-old")
                    if (existed && !old.exists() && !target.exists()) {
                        throw IOException("Не найдена прежняя копия ${target.name}")
                    }
                    if (!existed && old.exists()) {
                        throw IOException("Неожиданная копия ${target.name}")
                    }
                }
                val discard = File(journal.parentFile, "restore-discard")
                discard.mkdirs()
                changes.asReversed().forEach { (target, existed) ->
                    val old = File("${target.path}.restore-old")
                    // If existed and the old copy is present, the save ran, so whatever sits at
                    // target is moved aside and old is renamed back. If not existed, any target is
                    // a new install and is moved aside. If existed with no old copy, the save
                    // never ran and target must still be there.
                    if (!existed || old.exists()) {
                        if (!existed && old.exists()) {
                            throw IOException("Неожиданная копия ${target.name}")
                        }
                        // Incomplete installs go into restore-discard under random names instead
                        // of being deleted. That directory is removed only after the journal is
                        // gone, so a crash midway leaves the journal for a retry.
                        if (target.exists() && !move(
                                target,
                                File(discard, UUID.randomUUID().toString()),
                            )
                        ) {
                            throw IOException("Не удалось сохранить незавершённую замену ${target.name}")
                        }
                        if (
                            existed &&
                            !move(old, target)
                        ) {
                            throw IOException("Не удалось вернуть ${target.name}; копия в $old")
                        }
                    } else if (!target.exists()) {
                        throw IOException("Не найдена прежняя копия ${target.name}")
                    }
                }
                if (!journal.delete()) {
                    throw IOException("Не удалось завершить откат восстановления")
                }
                discard.deleteRecursively()
            } else {
                // For a committed journal the new files are already in place, so only leftover old
                // copies are deleted, as finish would have done.
                changes.forEach { (target, existed) ->
                    val old = File("${target.path}.restore-old")
                    if (existed && old.exists() && !old.deleteRecursively()) {
                        throw IOException("Не удалось удалить прежнюю копию ${target.name}")
                    }
                }
                if (!journal.delete()) {
                    throw IOException("Не удалось завершить восстановление")
                }
            }
        }

    }
}
