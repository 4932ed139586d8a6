package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.crypto.EncryptingOutputStream
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Центр фоновых загрузок приложения. Хранит зашифрованный журнал
 * незавершённых загрузок и возобновляет их.
 */
class DownloadCenter internal constructor(private val app: App) {

    @Volatile
    private var stateLoaded = false
    /**
     * With SupervisorJob, one failed download does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<Long, Job>()
    private val manualPauses = ManualDownloadPauses()

    /**
     * Журнал незавершённых загрузок по постоянному ключу записи.
     * Сохраняется в зашифрованный файл и переживает перезапуск процесса.
     */
    private val saved = ConcurrentHashMap<String, Saved>()

    /** Ключ записи журнала для каждой запущенной задачи. */
    private val keyOfJob = ConcurrentHashMap<Long, String>()
    /**
     * Keeps concurrent persist() calls from interleaving their snapshots and renames.
     */
    private val stateLock = Mutex()

    private fun getStateFile(): File = File(app.filesDir, "downloads.state")

    internal class Saved(
        val key: String, val hls: Boolean, val name: String,
        val url: String, val ua: String?, val referer: String?,
        val cookies: String?, val cd: String?, val mime: String?,
    ) {
        var total: Long = -1L; var partId: String? = null; var fileKind: String = ""
        var committed: Long = 0L
        var parts: Int = 16; var identity: HttpResumeIdentity? = null
        var segEnds: MutableList<Long> = ArrayList(); var fails: Int = 0
    }

    /**
     * A length of -1 marks null, so null and empty strings stay distinct.
     */
    private fun writeStr(o: DataOutputStream, v: String?) {
        val bytes = v?.toByteArray(Charsets.UTF_8)
        if (bytes == null) { o.writeInt(-1); return }
        o.writeInt(bytes.size); o.write(bytes)
    }

    /**
     * A negative length means null, as written by writeStr. Lengths over 2,000,000 are also
     * returned as null.
     */
    private fun readStr(i: DataInputStream): String? {
        val len = i.readInt()
        if (len < 0 || len > 2_000_000) return null
        return String(ByteArray(len).also { i.readFully(it) }, Charsets.UTF_8)
    }

    /** Снимок журнала в зашифрованный файл под [stateLock]. */
    private suspend fun persist() = withContext(Dispatchers.IO) {
        stateLock.withLock {
            runCatching {
                val dek = app.session.requireDek()
                val list = saved.values.toList()
                // An empty journal removes the file instead of writing a record-less one.
                if (list.isEmpty()) {
                    getStateFile().delete()
                    return@runCatching
                }
                val buf = ByteArrayOutputStream()
                DataOutputStream(buf).use { o ->
                    o.writeInt(2); o.writeInt(list.size)
                    // Each record is locked so its fields are not changed halfway through the
                    // snapshot.
                    list.forEach { s -> synchronized(s) {
                        writeStr(o, s.key); o.writeBoolean(s.hls); writeStr(o, s.name)
                        writeStr(o, s.url); writeStr(o, s.ua); writeStr(o, s.referer)
                        writeStr(o, s.cookies); writeStr(o, s.cd); writeStr(o, s.mime)
                        o.writeLong(s.total); writeStr(o, s.partId); writeStr(o, s.fileKind)
                        o.writeLong(s.committed)
                        o.writeInt(s.parts); o.writeInt(s.fails); o.writeInt(s.segEnds.size)
                        s.segEnds.forEach { e -> o.writeLong(e) }
                        // These three identity strings are the fields that version 2 adds.
                        writeStr(o, s.identity?.header)
                        writeStr(o, s.identity?.value)
                        writeStr(o, s.identity?.resource)
                    } }
                }
                // The snapshot is written to a separate file first, so an interrupted write never
                // overwrites the current journal.
                val tmp = File(app.filesDir, "downloads.state.new")
                EncryptingOutputStream(tmp, dek).use { it.write(buf.toByteArray()) }
                // If the rename fails, the old file is deleted and the rename retried, so the old
                // journal is replaced only by a fully written one.
                if (!tmp.renameTo(getStateFile())) {      // rename; при неудаче — delete+rename
                    getStateFile().delete()
                    tmp.renameTo(getStateFile())
                }
            }
        }
    }

    /**
     * Подтянуть сохранённые задачи из зашифрованного файла. Однократно:
     * при первом обращении, когда ключ хранилища доступен. Частичные
     * файлы без записи в журнале и без активной загрузки удаляются.
     */
    private fun loadSaved() {
        if (stateLoaded) return
        val dek = runCatching { app.session.requireDek() }.getOrNull() ?: return
        // This is set only after the key is obtained. While the key is unavailable, later calls
        // retry. After that, a failed read is not retried.
        stateLoaded = true
        runCatching {
            if (getStateFile().exists()) {
                EncryptedFileReader(getStateFile(), dek).use { rf ->
                    DataInputStream(BufferedInputStream(EncryptedInputStream(rf))).use { i ->
                        val ver = i.readInt()
                        // Version 1 records lack the three identity strings at the end. The field
                        // order here must match persist() exactly.
                        if (ver == 2 || ver == 1) {
                            // Counts are clamped so that a corrupt file cannot force huge loops.
                            val cnt = i.readInt().coerceIn(0, 200)
                            repeat(cnt) {
                                // A null key or url makes !! throw. runCatching then stops the
                                // load, keeping the records read so far.
                                val e = Saved(
                                    key = readStr(i)!!, hls = i.readBoolean(), name = readStr(i) ?: "video",
                                    url = readStr(i)!!, ua = readStr(i), referer = readStr(i),
                                    cookies = readStr(i), cd = readStr(i), mime = readStr(i),
                                )
                                e.total = i.readLong(); e.partId = readStr(i); e.fileKind = readStr(i).orEmpty()
                                e.committed = i.readLong()
                                e.parts = i.readInt(); e.fails = i.readInt()
                                repeat(i.readInt().coerceIn(0, 100_000)) { e.segEnds.add(i.readLong()) }
                                if (ver >= 2) {
                                    e.identity = HttpResumeIdentity.restored(
                                        readStr(i), readStr(i), readStr(i),
                                    )
                                }
                                // Records already in memory take precedence over their saved
                                // copies.
                                if (saved[e.key] == null) saved[e.key] = e
                            }
                        }
                    }
                }
            }
        }
        // Реконсиляция: удалить только partial, у которого нет ни записи
        // в журнале, ни активной загрузки.
        val known = saved.values.mapNotNull { it.partId }.toSet()
        // Partials whose journal record has a running job are kept, even if that record is missing
        // from known.
        val activeJobKeys = running.keys.mapNotNull { keyOfJob[it] }
        val activePartIds = activeJobKeys.mapNotNull { saved[it]?.partId }.toSet()
        app.vault.partials()
            .filter { it !in known && it !in activePartIds }
            .forEach { runCatching { app.vault.deletePartial(it) } }
        // Pauses for keys that are no longer in the journal are dropped.
        manualPauses.retain(saved.keys)
    }

    /** Убрать задачу из журнала и ручных пауз и сохранить журнал. */
    internal suspend fun forget(s: Saved) {
        // The record is removed before persist() so that the snapshot excludes it.
        saved.remove(s.key)
        manualPauses.remove(s.key)
        persist()
    }

    /**
     * Возобновляет сохранённые загрузки, кроме уже идущих и
     * поставленных на паузу вручную. Возвращает количество возобновлённых.
     */
    fun resumePending(): Int {
        // releaseBackground runs only after retainBackground has succeeded. On failure, nothing is
        // resumed.
        runCatching { app.session.retainBackground() }.onFailure { return 0 }
        try {
            loadSaved()
            var n = 0
            saved.values.toList().forEach { s ->
                if (keyOfJob.values.any { it == s.key }) return@forEach   // уже идёт
                if (s.key in manualPauses) {
                    showPaused(s)
                    return@forEach
                }
                launchSaved(s)
                n++
            }
            if (n > 0) toast("Загрузка продолжена: $n")
            return n
        } finally {
            app.session.releaseBackground()
        }
    }

    companion object
}
