/*
 * Runs the app's background downloads. HTTPS files and HLS streams get a journal record in
 * `saved`, are written through Sink into encrypted partial files in the vault, and can resume
 * after a pause, a network failure or a lock and unlock of the session; data: and blob: links take
 * a one-shot path without a record. Public calls such as start, startHls, resume, resumePending,
 * pause, cancel and discard go through launchJob, which keeps each job in three places: `_jobs`
 * (the cards the UI observes), `running` (the live coroutine) and `keyOfJob` (job id to journal
 * key). Download bodies report through note, active, progress and finish, while Ticker checkpoints
 * the partial file and calls persist to write the encrypted state file. loadSaved must succeed,
 * which needs the vault key, before saved downloads resume, and locking the session clears all of
 * this state; finished files go to complete, which registers a video or unpacks a zip into the
 * downloads collection.
 */
package app.belnevex.vault.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedFileReader
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.crypto.EncryptingOutputStream
import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.library.ImportManager
import app.belnevex.vault.web.UrlRules
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Центр фоновых загрузок приложения. Хранит зашифрованный журнал
 * незавершённых загрузок и возобновляет их.
 */
class DownloadCenter(internal val app: App) {

    /**
     * PART_SIZE (2 MiB) is the size of each parallel range chunk and also the amount streamed
     * before httpDownload switches to parallel lanes. PARALLEL is the number of lanes handed to
     * orderedDownloadParts, and PARALLEL_MIN (16 MiB) is the smallest total size that may use
     * them. NET_RETRIES limits httpDownload's failures, and MAX_ATTEMPTS limits hlsDownload's
     * retries.
     */
    companion object {
        /**
         * Written at the head of the state file. loadSaved accepts versions 1 and 2, and only
         * version 2 records carry the three resume-identity strings.
         */
        private const val STATE_VERSION = 2
        const val DOWNLOADS_FOLDER = "Загрузки"
        internal const val PART_SIZE = 2L * 1024 * 1024
        private const val PARALLEL = 4
        private const val PARALLEL_MIN = 16L * 1024 * 1024
        private const val NET_RETRIES = 8
        internal const val MAX_RESUME_FAILS = 6
        private const val MAX_HLS_SEGMENTS = 20_000
        private const val MAX_ATTEMPTS = 8
    }

    /**
     * With a SupervisorJob, a download that fails does not cancel the other downloads or the
     * unlock collector started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every change goes through update {} so that concurrent writers from several download
     * coroutines never lose each other's edits to the card list.
     */
    private val _jobs = MutableStateFlow<List<DownloadJob>>(emptyList())
    val jobs: StateFlow<List<DownloadJob>> = _jobs.asStateFlow()
    /**
     * Entries are added in launchTrackedDownload before the job starts and removed in its finally
     * block, so a key present here means the coroutine has not ended yet.
     */
    private val running = ConcurrentHashMap<Long, Job>()
    /**
     * Supplies card ids both for launched jobs and for paused cards made by showPaused, so no two
     * cards share an id within one process.
     */
    private val counter = AtomicLong(0)

    /**
     * Goes true once loadSaved has read the journal and false again on lock. It is volatile
     * because the lock collector writes it outside loadSaved's monitor.
     */
    @Volatile private var stateLoaded = false
    private val importer = ImportManager(app)
    private val folderLock = Mutex()
    private val queuePrefs = app.getSharedPreferences("download_queue_controls", Context.MODE_PRIVATE)
    /**
     * User pauses are stored in SharedPreferences through commit(), so a pause survives a restart
     * and resumePending skips those keys.
     */
    private val manualPauses = ManualDownloadPauses(
        load = { queuePrefs.getStringSet("manual_pauses", emptySet())?.toSet().orEmpty() },
        save = { keys -> queuePrefs.edit().putStringSet("manual_pauses", keys).commit() },
    )

    // Part files left over from an earlier run are dropped on start.
    private val partCache: File = File(app.noBackupFilesDir, "download-parts").apply {
        mkdirs()
        // Only plain files are removed; the directory itself stays for the buffered HLS parts.
        listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    /**
     * Redirects are followed, but followSslRedirects(false) stops OkHttp from following a redirect
     * that switches between HTTPS and HTTP. As a network interceptor, the cookie lookup runs for
     * every network hop, redirects included, with the URL of that hop.
     */
    internal val http = OkHttpClient.Builder()
        .followRedirects(true).followSslRedirects(false)
        .addNetworkInterceptor(DownloadCookieInterceptor { url ->
            CookieManager.getInstance().getCookie(url.toString())
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The journal, keyed by a random UUID. Its mutable fields are changed under
     * synchronized(record) by downloaders and Ticker, and persist reads them under the same
     * monitor.
     */
    internal val saved = ConcurrentHashMap<String, Saved>()
    /**
     * Holds only ids of jobs launched with a key. The code checks its values to tell whether a
     * journal key is downloading right now.
     */
    private val keyOfJob = ConcurrentHashMap<Long, String>()
    /**
     * Serialises persist, so two snapshots never write the temporary state file at the same time.
     */
    private val stateLock = Mutex()

    init {
        // This collector runs for the lifetime of the object and reacts to every change of the
        // session's unlocked flag.
        scope.launch {
            app.session.unlocked.collect { unlocked ->
                if (unlocked) {
                    // Returns at once if the journal is already loaded or the key is still
                    // unavailable, so repeated unlock events are harmless.
                    loadSaved()
                } else {
                    // Locking pauses running jobs, so each keeps its journal record and partial
                    // file, then drops all in-memory state. Resetting stateLoaded lets the next
                    // unlock reload from disk.
                    running.values.toList().onEach { it.cancel(DownloadPausedException()) }.joinAll()
                    // joinAll above has already waited for each cancelled job's cancellation
                    // handling, so these maps are cleared only after the jobs stop touching them.
                    _jobs.value = emptyList()
                    saved.clear()
                    keyOfJob.clear()
                    running.clear()
                    stateLoaded = false
                    manualPauses.clear()
                    partCache.listFiles()?.forEach { it.delete() }
                }
            }
        }
    }

    // Finds the shared downloads collection, creating it when missing; null on a database error.
    private suspend fun downloadsFolder(): Long? = folderLock.withLock {
        app.dbHolder.mutationLock.withLock {
            runCatching {
                val dao = app.dbHolder.get().dao()
                dao.collectionIdByName(DOWNLOADS_FOLDER)
                    ?: dao.insertCollection(CollectionEntity(name = DOWNLOADS_FOLDER))
            }.getOrNull()
        }
    }

    /**
     * Toasts are posted to the main looper; a failure to show one is swallowed so it never affects
     * a download.
     */
    private fun toast(text: String) {
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * persist writes downloads.state.new in the same directory and then renames it over this file.
     */
    private val stateFile: File
        get() = File(app.filesDir, "downloads.state")

    // Length-prefixed UTF-8; a length of -1 stands for null.
    private fun DataOutputStream.writeStr(v: String?) {
        // For example, "ab" is written as the int 2 followed by two bytes, and null as the int -1
        // with no bytes.
        if (v == null) { writeInt(-1); return }
        val b = v.toByteArray(Charsets.UTF_8)
        writeInt(b.size); write(b)
    }

    private fun DataInputStream.readStr(): String? {
        val n = readInt()
        if (n < 0) return null
        // Lengths over 1,000,000 bytes are treated as a corrupt file and rejected before any
        // buffer is allocated.
        if (n > 1_000_000) throw IOException("bad state")
        val b = ByteArray(n); readFully(b)
        return String(b, Charsets.UTF_8)
    }

    /**
     * One journal record. The constructor fields describe the request and never change; the var
     * fields track progress. partId names the vault partial, fileKind holds a FileKind name,
     * identity checks that a resumed range belongs to the same resource, total is the expected
     * size (0 when unknown), and committed is the last checkpointed size.
     */
    internal class Saved(
        val key: String,
        val hls: Boolean,
        val name: String,
        val url: String,
        val ua: String?,
        val referer: String?,
        val cookies: String?,
        val cd: String?,
        val mime: String?
    ) {
        /**
         * Builds a new MediaCtx on each access from the stored headers.
         */
        val ctx get() = MediaCtx(ua, referer, cookies)
        var partId: String? = null
        var fileKind = ""
        var identity: HttpResumeIdentity? = null
        var total = 0L
        var committed = 0L
        /**
         * Sink offsets at which each finished HLS part ended. For parts of 100, 250 and 250 bytes
         * it holds 100, 350, 600, and its size is the number of finished parts.
         */
        val segEnds = ArrayList<Long>()
        /**
         * The number of HLS parts (init plus segments) that the partial file was started for. A
         * playlist with a different count makes hlsDownload start a new file.
         */
        var parts = 0
        /**
         * Reset to 0 by Ticker whenever a checkpoint has committed any bytes.
         */
        var fails = 0
    }

    /** Снимок журнала в зашифрованный файл под [stateLock]. */
    internal suspend fun persist() = withContext(Dispatchers.IO) {
        stateLock.withLock {
            runCatching {
                // requireDek throws while the vault is locked. runCatching swallows that, so
                // persist does nothing then and leaves the old file in place.
                val dek = app.session.requireDek()
                val list = saved.values.toList()
                // An empty journal deletes the state file instead of writing a header with no
                // records.
                if (list.isEmpty()) {
                    stateFile.delete()
                    return@runCatching
                }
                val buf = ByteArrayOutputStream()
                DataOutputStream(buf).use { o ->
                    o.writeInt(STATE_VERSION); o.writeInt(list.size)
                    // Locking each record makes its fields come from one moment, even while Ticker
                    // or a downloader is updating it.
                    list.forEach { s -> synchronized(s) {
                        o.writeStr(s.key); o.writeBoolean(s.hls); o.writeStr(s.name)
                        o.writeStr(s.url); o.writeStr(s.ua); o.writeStr(s.referer)
                        o.writeStr(s.cookies); o.writeStr(s.cd); o.writeStr(s.mime)
                        o.writeLong(s.total); o.writeStr(s.partId); o.writeStr(s.fileKind)
                        o.writeLong(s.committed)
                        // The order of fields here must match the order in loadSaved field for
                        // field; any change needs a new STATE_VERSION.
                        o.writeInt(s.parts); o.writeInt(s.fails); o.writeInt(s.segEnds.size)
                        s.segEnds.forEach { e -> o.writeLong(e) }
                        // A record without identity writes three -1 lengths, which loadSaved reads
                        // back as three nulls.
                        o.writeStr(s.identity?.header)
                        o.writeStr(s.identity?.value)
                        o.writeStr(s.identity?.resource)
                    } }
                }
                // The full snapshot goes to a temporary file first, so a crash while writing
                // leaves the previous state file intact.
                val tmp = File(app.filesDir, "downloads.state.new")
                EncryptingOutputStream(tmp, dek).use { it.write(buf.toByteArray()) }
                if (!tmp.renameTo(stateFile)) {      // rename; при неудаче — delete+rename
                    // If the rename onto an existing file fails, the old file is deleted and the
                    // rename is tried again. Between those two steps there is briefly no state
                    // file.
                    stateFile.delete()
                    tmp.renameTo(stateFile)
                }
            }
        }
    }

    /**
     * Подтянуть сохранённые задачи из зашифрованного файла. Однократно:
     * при первом обращении, когда ключ хранилища доступен. Частичные
     * файлы без записи в журнале и без активной загрузки удаляются.
     * Synchronized: the unlock collector and resumePending both call it, and the second caller
     * must find the records that the first one is still reading.
     */
    @Synchronized
    private fun loadSaved() {
        // A second caller returns here once the first has finished loading, because both hold the
        // object monitor.
        if (stateLoaded) return
        // Without a key, the method returns without setting stateLoaded, so a later call tries
        // again.
        val dek = runCatching { app.session.requireDek() }.getOrNull() ?: return
        // Set before reading, so a corrupt file is not read again on the next call. Records read
        // before a parse error stay in `saved`, and the error is swallowed.
        stateLoaded = true
        runCatching {
            if (stateFile.exists()) {
                EncryptedFileReader(stateFile, dek).use { rf ->
                    DataInputStream(BufferedInputStream(EncryptedInputStream(rf))).use { i ->
                        val ver = i.readInt()
                        // A file with any other version is ignored here and is replaced or removed
                        // by the next persist.
                        if (ver == 2 || ver == 1) {
                            // At most 200 records are read; a negative count reads none.
                            val cnt = i.readInt().coerceIn(0, 200)
                            repeat(cnt) {
                                val e = Saved(
                                    key = i.readStr()!!, hls = i.readBoolean(), name = i.readStr() ?: "video",
                                    url = i.readStr()!!, ua = i.readStr(), referer = i.readStr(),
                                    cookies = i.readStr(), cd = i.readStr(), mime = i.readStr(),
                                )
                                e.total = i.readLong(); e.partId = i.readStr(); e.fileKind = i.readStr().orEmpty()
                                e.committed = i.readLong()
                                e.parts = i.readInt(); e.fails = i.readInt()
                                // The number of segment ends is clamped to 0..100,000 before that
                                // many longs are read.
                                repeat(i.readInt().coerceIn(0, 100_000)) { e.segEnds.add(i.readLong()) }
                                if (ver >= 2) {
                                    e.identity = HttpResumeIdentity.restored(
                                        i.readStr(), i.readStr(), i.readStr(),
                                    )
                                }
                                // A record already in memory, for example one started after unlock
                                // but before this load, wins over the copy on disk.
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
        // Running job ids are mapped to their keys and then to partial ids, so a partial being
        // written right now is never deleted.
        val activeJobKeys = running.keys.mapNotNull { keyOfJob[it] }
        val activePartIds = activeJobKeys.mapNotNull { saved[it]?.partId }.toSet()
        // Every vault partial that neither a journal record nor a running job claims is deleted; a
        // failed delete is ignored.
        app.vault.partials()
            .filter { it !in known && it !in activePartIds }
            .forEach { runCatching { app.vault.deletePartial(it) } }
        // Drops stored manual pauses whose journal record no longer exists.
        manualPauses.retain(saved.keys)
    }

    /** Убрать задачу из журнала и ручных пауз и сохранить журнал. */
    internal suspend fun forget(s: Saved) {
        saved.remove(s.key)
        manualPauses.remove(s.key)
        // persist does nothing while the vault is locked, so the record can then stay in the state
        // file until a later write.
        persist()
    }

    /**
     * Возобновляет сохранённые загрузки, кроме уже идущих и
     * поставленных на паузу вручную. Возвращает количество возобновлённых.
     */
    fun resumePending(): Int {
        // The session is held for as long as this loop runs, and the finally block releases it.
        // Each launched job takes its own hold in launchJob.
        runCatching { app.session.retainBackground() }.onFailure { return 0 }
        try {
            loadSaved()
            var n = 0
            saved.values.toList().forEach { s ->
                if (keyOfJob.values.any { it == s.key }) return@forEach   // уже идёт
                if (s.key in manualPauses) {
                    // A manually paused record gets a card but is not started and does not count
                    // in the returned number.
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

    /** Заголовки сессии для запросов к медиа. */
    class MediaCtx(
        val userAgent: String?,
        val referer: String?,
        val cookies: String?,
    )

    /** Сбой, после которого загрузку можно продолжить. */
    internal class ResumableException(
        msg: String,
        val countsAsFail: Boolean = true,
        val reason: DownloadReason = DownloadReason.NONE,
    ) : IOException(msg)

    /** Возобновляет сохранённую загрузку по ключу. */
    fun resume(key: String) {
        /**
         * Only a key with a journal record that is not running is considered.
         */
        val s = saved[key] ?: return
        // Уже выполняется — не запускаем повторно.
        if (keyOfJob.values.contains(key)) return
        // Возобновляется только ручная пауза; иначе карточка получает текст ошибки.
        if (!manualPauses.remove(key)) {
            _jobs.update { list ->
                list.map {
                    if (it.key == key) it.copy(
                        message = "Не удалось сохранить продолжение. Попробуй ещё раз"
                    ) else it
                }
            }
            return
        }
        _jobs.update { l -> l.filter { it.key != key } }
        /**
         * The job is launched with the journal record, so downloadSaved continues from its partial
         * file.
         */
        launchSaved(s)
    }

    /** Продолжить сохранённую запись / повторить существующую карточку. */
    private fun launchSaved(s: Saved) {
        // The old card is removed so the relaunch adds a new one with a new id. announce=false
        // skips the start toast.
        _jobs.update { l -> l.filter { it.key != s.key } }
        launchJob(s.name, s.total, s.key, false, block = { id -> downloadSaved(s, this, id) })
    }

    /** Показывает карточку ручной паузы, если её ещё нет в списке. */
    private fun showPaused(s: Saved) {
        // A card is added only when none exists for this key. It shows committed bytes as
        // progress, FAILED state, canResume=true and reason USER_PAUSE.
        _jobs.update { list ->
            if (list.any { it.key == s.key }) list
            else list + DownloadJob(
                counter.incrementAndGet(),
                s.name,
                s.committed,
                s.total,
                DownState.FAILED,
                key = s.key,
                canResume = true,
                reason = DownloadReason.USER_PAUSE,
            )
        }
    }

    /**
     * HTTPS-ссылки сохраняются для возобновления и качаются через httpDownload,
     * остальные — через execute.
     */
    fun start(r: DownloadRequest) {
        // The file name comes from Content-Disposition when present, otherwise from the URL.
        val name = UrlRules.fileName(r.contentDisposition, r.url)
        // Only HTTPS links get a journal record and can resume. Every other scheme goes to execute
        // without a key.
        if (r.url.startsWith("https://", ignoreCase = true)) {
            val s = Saved(
                key = UUID.randomUUID().toString(),
                hls = false,
                name = name,
                url = r.url,
                ua = r.userAgent,
                referer = r.referer,
                cookies = r.cookies,
                cd = r.contentDisposition,
                mime = r.mimeType,
            )
            // A negative (unknown) content length becomes 0, meaning the size is not known yet.
            s.total = r.contentLength.coerceAtLeast(0)
            saved[s.key] = s
            launchJob(name, s.total, s.key) { id -> httpDownload(id, s) }
        } else {
            // With key null, a failure here is reported with canResume=false.
            launchJob(name, r.contentLength.coerceAtLeast(0)) { id -> execute(id, name, r) }
        }
    }

    /** Проверяет ссылку перед скачиванием. */
    suspend fun probe(url: String, hls: Boolean, ctx: MediaCtx): Probe = withContext(Dispatchers.IO) {
        probeMedia(hls, this@DownloadCenter, url, ctx)
    }

    /** Загружает текст по ссылке. */
    suspend fun fetchText(url: String, ctx: MediaCtx): String = withContext(Dispatchers.IO) {
        fetchTextBody(url, ctx)
    }

    /** Запрос с User-Agent, куками, Referer и Origin из контекста. */
    internal fun requestFor(
        url: String,
        ctx: MediaCtx,
    ): okhttp3.Request {
        val b = okhttp3.Request.Builder().url(url)
        ctx.userAgent?.let { b.header("User-Agent", it) }
        // Куки из ctx шлём, только если хост ссылки совпадает с хостом Referer.
        val mediaHost = kotlin.runCatching { java.net.URI(url).host }.getOrNull()
        val ref = ctx.referer
        val refererHost = ref?.let { kotlin.runCatching { java.net.URI(it).host }.getOrNull() }
        val sameHost = mediaHost != null && refererHost != null && mediaHost == refererHost
        val cookie = kotlin.runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
            ?: if (sameHost) ctx.cookies else null
        cookie?.takeIf { it.isNotBlank() }?.let { b.header("Cookie", it) }
        ctx.referer?.let { b.header("Referer", it) }
        // Если хост Referer другой, добавляем Origin.
        if (ctx.referer != null && refererHost != null && mediaHost != refererHost) {
            val u = kotlin.runCatching { java.net.URI(ctx.referer) }.getOrNull()
            if (u != null) b.header("Origin", "${u.scheme}://${u.authority}")
        }
        return b.build()
    }

    /** Запускает скачивание HLS-потока в файл .ts. */
    fun startHls(mediaUrl: String, title: String, ctx: MediaCtx) {
        // Path separators, reserved file-name characters and line breaks become spaces. A blank
        // result becomes "video", and the name is cut to 80 characters before ".ts" is added.
        val safe = title.replace(Regex("[\\/:*?\"<>|\\n\\r]"), " ").trim().ifEmpty { "video" }
        val name = safe.take(80) + ".ts"
        val s = Saved(
            key = UUID.randomUUID().toString(),
            hls = true,
            name = name,
            url = mediaUrl,
            ua = ctx.userAgent,
            referer = ctx.referer,
            cookies = ctx.cookies,
            cd = null,
            mime = null,
        )
        // HLS jobs start with total 0 because the size is not known until segments arrive.
        saved[s.key] = s
        launchJob(name, 0L, s.key) { id -> hlsDownload(id, s) }
    }

    /** Выполняет body с обработкой отмены загрузки. */
    private suspend fun resumable(
        s: Saved,
        sinkOf: () -> Sink?,
        body: suspend () -> Unit,
    ) {
        // A pausing job keeps its saved entry. Any other cancellation discards the partial data
        // and the entry.
        withDownloadCancellation({ e -> handleResumableCancel(e, sinkOf, s, this) }) {
            ResumableRunner(body, this, s, sinkOf).run()
        }
    }

    /** Runs [body]; on cancellation runs [onCancel] to its end, then rethrows. */
    private suspend fun withDownloadCancellation(
        onCancel: suspend (CancellationException) -> Unit,
        body: suspend () -> Unit,
    ) {
        // The body of a download runs here; the catch below only handles cancellation.
        try {
            body()
        } catch (e: CancellationException) {
            // NonCancellable lets onCancel suspend, for example to persist, even though the
            // coroutine is already cancelled. The rethrow then keeps the cancellation going
            // upward.
            withContext(NonCancellable) { onCancel(e) }
            throw e
        }
    }

    /** Прерывает запись либо удаляет недокачанный файл по partId. */
    internal fun abortSaved(
        s: Saved,
        w: Sink?,
    ) {
        // A live sink is aborted, which deletes its partial. Without a sink, only the partial
        // named in the journal is deleted.
        if (w != null) w.abort()
        else s.partId?.let { runCatching { app.vault.deletePartial(it) } }
    }

    /** Бросает ResumableException, если включён режим «только Wi-Fi», а Wi-Fi нет. */
    private suspend fun waitReady() {
        // The exception is marked countsAsFail=false with reason WIFI.
        if (app.settings.downloadWifiOnly && !onWifi())
            throw ResumableException("Ждёт Wi-Fi (включён режим «только Wi-Fi»)", countsAsFail = false,
                reason = DownloadReason.WIFI)
    }

    /** Отмечает время следующей попытки, ждёт millis и снова помечает загрузку активной. */
    private suspend fun retryDelay(id: Long, millis: Long) {
        // The card gets reason RETRY when any network is active, otherwise NETWORK, plus the
        // absolute time of the next try for a countdown.
        note(
            id,
            null,
            if (hasNetwork()) DownloadReason.RETRY else DownloadReason.NETWORK,
            System.currentTimeMillis() + millis,
        )
        delay(millis)
        // After the wait, the card is marked active again before the caller retries.
        active(id)
    }

    internal suspend fun hlsDownload(id: Long, s: Saved) {
        var sink: Sink? = null
        // The lambda reads `sink` at cancel time, so the handler sees whichever sink is current,
        // even after the variable is reassigned below.
        resumable(s, { sink }) {
            waitReady()
            val text = fetchText(s.url, s.ctx)
            // Only a single media playlist is accepted; a master playlist fails with a request to
            // pick one quality.
            val media = (HlsParser.parse(text, s.url) as? HlsParser.Parsed.Single)?.media
                ?: throw FatalDownloadException("Нужно выбрать конкретное качество")
            if (media.encrypted) throw FatalDownloadException("Поток защищён шифрованием, такое не скачивается")
            if (media.byteRanges) throw FatalDownloadException(
                "Этот вариант потока использует части одного файла и пока не поддерживается. Выбери другое качество")
            if (media.live) throw FatalDownloadException("Это прямой эфир, он не скачивается")
            if (media.segments.isEmpty()) throw FatalDownloadException("В потоке нет данных")
            if (media.segments.size > MAX_HLS_SEGMENTS) throw FatalDownloadException("Слишком длинный поток")
            // Each segment URL and the init URL, when there is one, must be HTTPS; a missing init
            // URL passes.
            if (media.segments.any { !it.startsWith("https://", true) } ||
                media.initUrl?.startsWith("https://", true) == false) {
                throw FatalDownloadException("Часть потока не по HTTPS, отклонено")
            }
            // The init segment, if any, is part 0, so segEnds counts it like a segment.
            val all = listOfNotNull(media.initUrl) + media.segments
            var segmentBase = 0L
            val partId = s.partId
            // The partial is reopened only when the playlist still has the same number of parts it
            // was started with; otherwise a new file is started.
            if (partId != null && s.parts == all.size) {
                sink = runCatching { Sink(partId, true) }.getOrNull()
            }
            val io: Sink
            if (sink != null) {
                val resumed = sink!!
                synchronized(s) {
                    val already = resumed.size
                    // Segment ends past the bytes that survived in the partial are dropped.
                    // segmentBase is then the part of the next segment already written. Example:
                    // ends 100, 350, 600 with 500 bytes kept leaves 100, 350 and segmentBase 150.
                    while (s.segEnds.isNotEmpty() && s.segEnds.last() > already) s.segEnds.removeAt(s.segEnds.size - 1)
                    segmentBase = already - (s.segEnds.lastOrNull() ?: 0L)
                }
                note(id, "продолжено с ${resumed.size / 1_000_000} МБ")
                io = resumed
            } else {
                // The old partial, if any, is deleted before a new file is started.
                partId?.let { runCatching { app.vault.deletePartial(it) } }
                val fresh = Sink()
                sink = fresh
                synchronized(s) {
                    s.partId = fresh.id
                    s.parts = all.size
                    s.segEnds.clear()
                    s.committed = 0
                    s.fileKind = "VIDEO"
                }
                // Persisted before any bytes are written, so the journal already names the new
                // partial if the job stops early.
                persist()
                io = fresh
            }
            val ticker = Ticker(id, s, io)
            var attempt = 0
            while (true) {
                waitReady(); active(id)
                // Finished parts are skipped, so each retry continues at the first unfinished
                // part.
                val done = s.segEnds.size
                if (done >= all.size) break
                try {
                    // Bytes of an unfinished segment left in the sink by an earlier attempt are not written twice.
                    val first = Ref.BooleanRef().apply { element = true }
                    val skip = Ref.LongRef().apply { element = segmentBase }
                    orderedParallel(
                        done,
                        all.size,
                        { index -> fetchHlsPartAt(this, all, s, index) },
                        { item -> item.close() },
                        { index, item -> writeHlsSegment(index, item, first, skip, s, io, all, this, ticker) }
                    )
                } catch (error: FatalDownloadException) {
                    // Fatal errors go up without a retry; only IOExceptions are retried below.
                    throw error
                } catch (error: IOException) {
                    attempt++
                    if (attempt > MAX_ATTEMPTS) throw error
                    // segmentBase is taken again from the sink's current size, so the next pass
                    // skips bytes of the unfinished segment already written.
                    segmentBase = io.size - (s.segEnds.lastOrNull() ?: 0L)
                    // A forced tick updates progress and checkpoints and persists before the wait.
                    ticker.tick(s.total, true)
                    // The wait grows by 2 s per attempt and is capped at 30 s: 2 s, 4 s, … 16 s
                    // for attempt 8.
                    retryDelay(id, minOf(30_000L, attempt * 2_000L))
                    continue
                }
                break
            }
            // Closing commits the partial to a vault file; the stream is then registered as a
            // video.
            io.close()
            complete(id, s.name, io, UrlRules.FileKind.VIDEO)
        }
    }

    /**
     * Скачивает HLS-сегмент в зашифрованный буфер; сбои сети повторяются до трёх раз.
     * Если корутина всё же завершилась ошибкой, уже прочитанная часть закрывается.
     */
    internal suspend fun fetchHlsPart(u: String, ctx: MediaCtx): BufferedDownloadPart {
        // Keeps the buffered part once it is read, so the outer catch can close it if the
        // coroutine fails after that point.
        var result: BufferedDownloadPart? = null
        try {
            return withContext(Dispatchers.IO) {
                var attempt = 0
                var part: BufferedDownloadPart? = null
                while (part == null) {
                    coroutineContext.ensureActive()
                    try {
                        // use {} closes the response on both success and failure.
                        part = http.newCall(requestFor(u, ctx)).execute().use { resp ->
                            if (!resp.isSuccessful) throw IOException("Сервер ответил: ${resp.code}")
                            val body = resp.body ?: throw IOException("Пустой ответ")
                            // An unknown length (-1) passes checkSpace, because that check only
                            // acts on positive sizes.
                            checkSpace(body.contentLength())
                            // A copy of the key is used here, and dispose fills it with zeros when
                            // the part is released.
                            val dek = app.session.copyDek()
                            // The part gets a 2 MiB memory limit, the part cache directory and
                            // encrypt and decrypt functions bound to the copied key.
                            BufferedDownloadPart.read(
                                input = body.byteStream(),
                                memoryLimit = 2 * 1024 * 1024,
                                directory = partCache,
                                encrypt = { file -> EncryptingOutputStream(file, dek) },
                                decrypt = { file -> EncryptedInputStream(EncryptedFileReader(file, dek)) },
                                checkActive = { coroutineContext.ensureActive() },
                                checkSpace = ::checkSpace,
                                dispose = { dek.fill(0) },
                            ).also { result = it }
                        }
                    } catch (failure: IOException) {
                        // Each segment gets four tries at most, with waits of 1.5 s, 3 s and 4.5
                        // s; the fourth failure is thrown. Cancellation is not an IOException, so
                        // it is never retried.
                        if (++attempt > 3) throw IOException("Не удалось скачать часть: ${failure.message}")
                        delay(attempt * 1500L)
                    }
                }
                part
            }
        } catch (failure: Throwable) {
            // Runs on any failure, cancellation included, and then rethrows.
            result?.close()
            throw failure
        }
    }

    /**
     * Берёт часть файла (или весь файл, если range null) в память.
     */
    internal suspend fun fetchBytes(
        u: String,
        ctx: MediaCtx,
        range: LongRange? = null,
        expectedTotal: Long? = null,
        identity: HttpResumeIdentity? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        var attempt = 0
        var result: ByteArray? = null
        while (result == null) {
            coroutineContext.ensureActive()
            try {
                val builder = requestFor(u, ctx).newBuilder()
                // With an identity, the identity itself builds the ranged request. Without one, a
                // plain Range header is set when a range is given.
                val request = if (range != null && identity != null) {
                    identity.request(builder, range.first, range.last)
                } else {
                    if (range != null) builder.header("Range", "bytes=${range.first}-${range.last}")
                    builder.build()
                }
                result = http.newCall(request).execute().use { resp ->
                    if (resp.code == 403 || resp.code == 404 || resp.code == 410) throw IOException("Сервер ответил: ${resp.code}")
                    if (!resp.isSuccessful) throw IOException("Сервер ответил: ${resp.code}")
                    // Checks that a response still comes from the same resource; a mismatch throws
                    // Changed, which is never retried.
                    if (identity != null) identity.requireSame(resp)
                    // A ranged request must come back as 206, so a server that ignores Range and
                    // sends 200 is refused.
                    if (range != null && resp.code != 206) throw IOException("Сервер не отдаёт файл частями")
                    val data = resp.body ?: throw IOException("Пустой ответ")
                    val bytes = if (range != null) {
                        // Parses Content-Range and checks it against the requested first and last
                        // bytes and, when given, the expected total.
                        val chunk = DownloadResponse.part(
                            header = resp.header("Content-Range"),
                            first = range.first,
                            last = range.last,
                            expectedTotal = expectedTotal,
                        )
                        // A known Content-Length must equal the range length.
                        if (data.contentLength() >= 0L && data.contentLength() != chunk.length) throw IOException("Некорректный размер части файла")
                        // readBounded gets the chunk length as its limit. The range is inclusive:
                        // first 0 and last 2,097,151 means 2,097,152 bytes.
                        DownloadResponse.readBounded(data.byteStream(), chunk.length.toInt())
                    } else {
                        data.bytes()
                    }
                    // A short body fails this check and is retried by the catch below, like other
                    // IOExceptions.
                    if (range != null && bytes.size.toLong() != range.last - range.first + 1L) throw IOException("Часть файла пришла не целиком")
                    bytes
                }
            } catch (changed: HttpResumeIdentity.Changed) {
                // Смена файла на сервере не повторяется.
                throw changed
            } catch (failure: IOException) {
                // As in fetchHlsPart, four tries at most, with waits of 1.5 s, 3 s and 4.5 s.
                if (++attempt > 3) throw IOException("Не удалось скачать часть: ${failure.message}")
                delay(attempt * 1500L)
            }
        }
        result
    }

    /**
     * Обрабатывает части [from, until) в четыре потока через [orderedDownloadParts].
     */
    private suspend fun <T> orderedParallel(
        from: Int,
        until: Int,
        fetch: suspend (Int) -> T,
        cleanup: (T) -> Unit = {},
        consume: suspend (Int, T) -> Unit,
    ) {
        orderedDownloadParts(
            from,
            until,
            PARALLEL,
            fetch,
            cleanup,
            consume,
        )
    }

    /**
     * The order is: add the card, map id to key, toast, take a session hold, start the service,
     * launch. Each failure path undoes the steps already taken and marks the card FAILED,
     * resumable only when the job has a journal key.
     */
    private fun launchJob(
        name: String,
        total: Long,
        key: String? = null,
        announce: Boolean = true,
        block: suspend (id: Long) -> Unit,
    ) {
        val id = counter.incrementAndGet()
        _jobs.update {
            it + DownloadJob(id, name, total = total, key = key)
        }
        if (key != null) keyOfJob[id] = key
        if (announce) {
            toast("Загрузка началась. Файл появится в папке «Загрузки»")
        }
        try {
            // Удерживаем сессию, пока идёт фоновая загрузка.
            app.session.retainBackground()
        } catch (e: Exception) {
            keyOfJob.remove(id)
            finish(
                id,
                DownState.FAILED,
                e.message ?: "Не удалось начать загрузку",
                canResume = key != null,
            )
            return
        }
        try {
            DownloadService.start(app)
        } catch (_: Exception) {
            // The service could not start: release the background hold and ask the user to open the app.
            app.session.releaseBackground()
            // closeIfLocked runs after the hold is released, matching what onFinally does when a
            // launched job ends.
            app.dbHolder.closeIfLocked()
            keyOfJob.remove(id)
            finish(
                id,
                DownState.FAILED,
                "Открой Povi и повтори загрузку",
                canResume = key != null,
                reason = DownloadReason.OPEN_APP,
            )
            return
        }
        // Once a job ends, onFinally removes its key mapping, releases the session hold and closes
        // the database if the session is locked.
        launchTrackedDownload(
            scope,
            running,
            id,
            { cause ->
                finish(
                    id,
                    DownState.FAILED,
                    cause.message ?: "Не удалось начать загрузку",
                    canResume = key != null,
                )
            },
            {
                keyOfJob.remove(id)
                app.session.releaseBackground()
                app.dbHolder.closeIfLocked()
            },
        ) { block(id) }
    }

    /**
     * Starts [block] in [scope], listed in [running] before it runs. Its end is reported through
     * runDownloadJob, a cancellation through finishCancelled.
     */
    private fun launchTrackedDownload(
        scope: CoroutineScope,
        running: ConcurrentHashMap<Long, Job>,
        id: Long,
        onStartFailure: (Throwable) -> Unit,
        onFinally: () -> Unit,
        block: suspend () -> Unit,
    ) {
        // The key is read before launch so that finishCancelled gets it for the canResume
        // decision.
        val key = keyOfJob[id]
        val job = try {
            // Starting lazily lets the job be put into `running` before its body runs. A job that
            // ended at once would otherwise remove itself before being added and leave a stale
            // entry.
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    runDownloadJob({ block() }, id, this@DownloadCenter)
                } catch (e: CancellationException) {
                    // Every cancellation, pause or cancel, updates the card through
                    // finishCancelled before it is rethrown.
                    finishCancelled(id, key, e)
                    throw e
                } finally {
                    // The session hold is released and the key mapping removed before the job
                    // leaves `running`.
                    onFinally()
                    running.remove(id)
                }
            }
        } catch (e: Throwable) {
            // If launch itself throws, the card is marked failed and the same cleanup runs as for
            // a finished job.
            onStartFailure(e)
            onFinally()
            return
        }
        running[id] = job
        job.start()
    }

    /** Поставить на паузу всё активное. */
    fun pauseAll() {
        // Each job is cancelled with a DownloadPausedException, so finishCancelled reports
        // SYSTEM_PAUSE rather than CANCELLED.
        running.values.toList().forEach { it.cancel(DownloadPausedException()) }
    }

    // ---------- задача ----------

    internal fun finishCancelled(
        id: Long,
        key: String?,
        e: CancellationException,
    ) {
        // A job can resume only after a pause-type cancellation of a journaled job whose record
        // still exists. A discarded record therefore yields a card that cannot resume.
        finish(
            id, DownState.FAILED, null,
            canResume = e is DownloadPausedException && key != null && saved.containsKey(key),
            reason =
                when (e) {
                    is UserDownloadPausedException -> DownloadReason.USER_PAUSE
                    is DownloadPausedException -> DownloadReason.SYSTEM_PAUSE
                    else -> DownloadReason.CANCELLED
                },
        )
    }

    /** Прервать одну задачу. */
    fun cancel(id: Long) {
        // A plain cancel() carries no DownloadPausedException, so finishCancelled marks the job
        // CANCELLED and not resumable.
        running[id]?.cancel()
    }

    fun pause(id: Long) {
        // Each guard returns quietly: no card, a state DownloadQueue says can't be paused, no
        // journal key, or no live coroutine.
        val job = _jobs.value.firstOrNull { it.id == id } ?: return
        if (!DownloadQueue.canPause(job)) return
        val key = job.key ?: return
        val active = running[id] ?: return
        // The pause is recorded before the cancel, so resumePending keeps skipping this key. If
        // add returns false, the job keeps running and the card shows a message.
        if (!manualPauses.add(key)) {
            note(id, "Не удалось сохранить паузу. Попробуй ещё раз")
            return
        }
        // The user-pause exception makes finishCancelled report USER_PAUSE.
        active.cancel(UserDownloadPausedException())
    }

    fun discard(key: String) {
        // A key that is downloading right now can't be discarded; the call does nothing.
        if (keyOfJob.values.any { it == key }) return
        val s = saved.remove(key) ?: return
        manualPauses.remove(key)
        // The partial is deleted at once, and a failed delete is ignored.
        s.partId?.let { runCatching { app.vault.deletePartial(it) } }
        _jobs.update { list -> list.filter { it.key != key } }
        // The journal is rewritten in the background under a session hold. If no hold can be
        // taken, the write is skipped for now.
        scope.launch {
            if (runCatching { app.session.retainBackground() }.isFailure) return@launch
            try { persist() } finally { app.session.releaseBackground() }
        }
    }

    fun clearFinished() {
        // Keeps running cards and every card that can still resume; all other cards are removed.
        _jobs.update { list -> list.filter { it.state == DownState.RUNNING || it.canResume } }
    }

    // ---------- помощники состояния задач ----------

    internal fun finish(
        id: Long,
        state: DownState,
        msg: String?,
        canResume: Boolean = false,
        reason: DownloadReason = DownloadReason.NONE,
    ) {
        _jobs.update { list ->
            list.map { j -> if (j.id == id) DownloadQueue.finished(j, state, msg, canResume, reason) else j }
        }
    }

    private fun note(
        id: Long,
        msg: String?,
        reason: DownloadReason = DownloadReason.NONE,
        retryAtMs: Long? = null,
    ) {
        // Only a RUNNING card changes, so a late note after finish is ignored. The defaults clear
        // the reason and retry time, and a null msg clears the message.
        _jobs.update { list ->
            list.map { j ->
                if (j.id == id && j.state == DownState.RUNNING) {
                    j.copy(message = msg, reason = reason, retryAtMs = retryAtMs)
                } else j
            }
        }
    }

    private fun active(id: Long) {
        _jobs.update { list -> list.map { j -> if (j.id == id) DownloadQueue.active(j) else j } }
    }

    private fun progress(
        id: Long,
        done: Long,
        total: Long,
    ) {
        _jobs.update { list ->
            list.map { j -> if (j.id == id) DownloadQueue.progressed(j, done, total) else j }
        }
    }

    /**
     * Runs data: and blob: links, which have no journal, so the Wi-Fi-only check here is fatal
     * rather than resumable.
     */
    private suspend fun execute(
        id: Long,
        name: String,
        r: DownloadRequest,
    ) {
        currentCoroutineContext().ensureActive()
        if (app.settings.downloadWifiOnly && !onWifi()) {
            throw FatalDownloadException("Включён режим «только Wi-Fi», а Wi-Fi нет")
        }
        when {
            r.url.startsWith("data:", true) -> dataDownload(id, name, r.url)
            r.url.startsWith("blob:", true) -> blobDownload(id, name, r)
            else -> throw FatalDownloadException("Разрешены только загрузки по HTTPS")
        }
    }

    private fun onWifi(): Boolean {
        // Ethernet counts as Wi-Fi. No connectivity service or no active network means false.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * True when any network is active, whatever its transport.
     */
    private fun hasNetwork(): Boolean =
        app.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    // ---------- общее ----------

    /** Нужно свободное место с запасом в 100 МБ. */
    internal fun checkSpace(need: Long) {
        // A size of zero or less passes. Otherwise 100 MiB of free space must remain: with 300 MiB
        // free, 250 MiB needed is over the 200 MiB available and throws.
        if (need > 0 && need > app.filesDir.usableSpace - 100L * 1024 * 1024) {
            throw FatalDownloadException("Не хватает места на телефоне")
        }
    }

    internal suspend fun httpDownload(id: Long, s: Saved) {
        var sink: Sink? = null
        resumable(s, { sink }) {
            waitReady()
            // An existing partial is reopened only when a resume identity was saved. Without an
            // identity, or if reopening fails, the partial is deleted and the size and progress
            // are reset.
            s.partId?.let { partId ->
                sink = if (s.identity == null) null else runCatching { Sink(partId, true) }.getOrNull()
                if (sink == null) {
                    runCatching { app.vault.deletePartial(partId) }
                    synchronized(s) { s.partId = null; s.committed = 0; s.total = 0; s.identity = null }
                } else {
                    note(id, "продолжено с ${sink!!.size / 1_000_000} МБ")
                }
            }
            // An empty or unknown stored name becomes UNKNOWN; a fresh response sets the real kind
            // further down.
            var kind = runCatching { UrlRules.FileKind.valueOf(s.fileKind) }.getOrDefault(UrlRules.FileKind.UNKNOWN)
            var total = s.total
            var ticker = sink?.let { Ticker(id, s, it) }
            var failures = 0

            // drops the partial file and all saved progress so the next request starts from zero
            fun restartSource() {
                sink?.abort()
                sink = null
                ticker = null
                total = 0
                kind = UrlRules.FileKind.UNKNOWN
                synchronized(s) { s.partId = null; s.committed = 0; s.total = 0; s.segEnds.clear(); s.identity = null }
            }
            // Each pass resumes from the partial's current size, until the partial holds the whole
            // file, a fatal error occurs or retries run out.
            while (true) {
                coroutineContext.ensureActive()
                waitReady()
                active(id)
                // A partial with no identity can't be checked against a Range response, so the
                // download starts from zero.
                if (sink != null && s.identity == null) {
                    restartSource()
                }
                // With a known total, a partial holding total bytes or more means the download is
                // done.
                val base = sink?.size ?: 0L
                if (total > 0 && base >= total) break
                val req = requestFor(s.url, s.ctx)
                    .newBuilder()
                    .header("Accept-Encoding", "identity")
                    .let { if (base > 0) s.identity!!.request(it, base) else it.build() }
                try {
                    var parallelFrom = -1L
                    http.newCall(req).execute().use { r ->
                        if (base > 0 && r.code == 200) {
                            restartSource()
                        } else {
                            // 429 and 5xx are IOExceptions and so are retried; other unsuccessful
                            // codes are fatal.
                            if (r.code == 429 || r.code >= 500) throw IOException("Сервер ответил: ${r.code}")
                            val httpError = !r.isSuccessful && r.code != 206
                            if (httpError) throw FatalDownloadException("Сервер ответил: ${r.code}")
                        }
                        val body = r.body ?: throw IOException("Пустой ответ сервера")
                        var contentLength = body.contentLength()
                        var part: DownloadResponse.Part? = null
                        // A 206 is checked against the saved identity when resuming. Its
                        // Content-Range must start at base and, when resuming with a known size,
                        // report that total.
                        if (r.code == 206) {
                            if (base > 0) s.identity!!.requireSame(r)
                            val range = DownloadResponse.part(
                                r.header("Content-Range"),
                                base,
                                expectedTotal = total.takeIf { base > 0 && it > 0 },
                            )
                            if (body.contentLength() >= 0 && body.contentLength() != range.length) throw IOException("Некорректный размер части файла")
                            contentLength = range.length
                            total = range.total
                            part = range
                        } else if (base > 0 && r.code != 200) {
                            throw IOException("Сервер не подтвердил продолжение загрузки")
                        }
                        // For a new file, the identity is captured, the total is taken from
                        // freshTotal and checked against free space, and the type is sniffed
                        // before any byte is stored.
                        if (sink == null) {
                            s.identity = HttpResumeIdentity.capture(r)
                            total = DownloadResponse.freshTotal(body.contentLength(), part)
                            checkSpace(total)
                            // peek() reads ahead without consuming, so the sniffed bytes are still
                            // written to the file. Fewer than 16 are read when the body is
                            // shorter, and none for an empty body.
                            val head = body.source().peek().apply { request(16) }
                            val sniffed = ByteArray(16)
                            val sniffedRead = head.read(sniffed, 0, sniffed.size)
                            kind = UrlRules.detect(if (sniffedRead > 0) sniffed.copyOf(sniffedRead) else ByteArray(0))
                            if (kind == UrlRules.FileKind.UNKNOWN)
                                throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
                            sink = Sink().also {
                                ticker = Ticker(id, s, it)
                                synchronized(s) {
                                    s.partId = it.id
                                    s.fileKind = kind.name
                                    s.total = total
                                    s.committed = 0
                                }
                            }
                            // The journal is persisted at once so it names the new partial and its
                            // total.
                            persist()
                        } else if (body.contentLength() > 0 && r.code != 206) {
                            total = base + body.contentLength()
                        }
                        s.total = total
                        val out = sink!!
                        val t = ticker!!

                        // parallel lanes only when the server supports byte ranges, the source can be
                        // re-checked on resume and the file is large enough
                        val canParallel = if (r.code != 206)
                            r.header("Accept-Ranges")?.contains("bytes", true) == true && s.identity != null && total >= PARALLEL_MIN
                        else s.identity != null && total >= PARALLEL_MIN
                        val startSize = out.size
                        val buf = ByteArray(64 * 1024)
                        val input = body.byteStream()
                        var received = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Data beyond the announced length is refused instead of being written
                            // into the file.
                            if (contentLength >= 0L && n > contentLength - received)
                                throw IOException("Ответ сервера длиннее запрошенной части")
                            received += n
                            out.write(buf, 0, n)
                            t.tick(total)
                            coroutineContext.ensureActive()
                            // once enough has streamed and plenty remains, the rest goes to parallel range requests
                            if (canParallel && out.size - startSize >= PART_SIZE && total - out.size > 4_194_304L) {
                                parallelFrom = out.size
                                break
                            }
                        }
                        // These completeness checks apply only when the stream was not handed over
                        // to parallel lanes.
                        if (parallelFrom < 0L && contentLength >= 0L && received != contentLength)
                            throw IOException("Часть файла пришла не целиком")
                        if (parallelFrom < 0L && total > 0L && out.size < total)
                            throw IOException("Загрузка оборвалась")
                    }
                    if (parallelFrom >= 0L) {
                        val out = sink!!
                        val t = ticker!!
                        val identity = s.identity!!
                        // Lanes = ceil(remaining / PART_SIZE). From 2 MiB of 20 MiB that is 18 MiB
                        // / 2 MiB = 9 lanes, and one extra byte would make 10.
                        val lanes = ((total - parallelFrom + PART_SIZE - 1) / PART_SIZE).toInt()
                        val startAt = Ref.LongRef().apply { element = parallelFrom }
                        val length = Ref.LongRef().apply { element = total }
                        // fetchHttpChunk gets the start offset, total length, identity and lane
                        // index; writeHttpChunk appends each chunk in index order.
                        orderedParallel(0, lanes, { index: Int ->
                            fetchHttpChunk(this, s, startAt, length, identity, index)
                        }) { _: Int, bytes: ByteArray -> writeHttpChunk(out, t, length, bytes) }
                    }
                    // A partial still shorter than total starts another pass, which resumes by
                    // Range from its current size.
                    if (total > 0 && (sink?.size ?: 0L) < total) continue
                    break
                } catch (err: FatalDownloadException) {
                    throw err
                } catch (err: HttpResumeIdentity.Changed) {
                    // A changed source drops all progress and counts as one of the NET_RETRIES
                    // failures.
                    restartSource()
                    if (++failures > NET_RETRIES) throw err
                    note(id, "Источник изменился, начинаю заново")
                } catch (err: IOException) {
                    // resume via Range: keep collected bytes and continue from here
                    if (++failures > NET_RETRIES) throw err
                    ticker?.tick(total, true)
                    // Waits 2 s times the failure count, at most 30 s; the ninth failure is
                    // thrown.
                    retryDelay(id, (2_000L * failures).coerceAtMost(30_000L))
                }
            }
            // A loop that ends without any sink has no file to complete.
            val out = sink ?: throw FatalDownloadException("Нет данных")
            // Reports the final size before the close and commit, which may take time.
            progress(id, out.size, total)
            out.close()
            complete(id, s.name, out, kind)
        }
    }

    /**
     * data:-ссылка. Декодируем содержимое, проверяем место и тип файла, пишем в Sink
     * и завершаем загрузку; при любой ошибке запись отменяется.
     */
    private suspend fun dataDownload(id: Long, name: String, url: String) {
        val comma = url.indexOf(',')
        if (comma < 0) throw FatalDownloadException("Некорректная data-ссылка")
        // Skips the five characters of "data:", so meta holds the media type and parameters before
        // the comma.
        val meta = url.substring(5, comma) // отбрасываем data:
        val body = url.substring(comma + 1)

        // Base64 is chosen when ";base64" appears anywhere in the metadata, in any case.
        val bytes = if (meta.contains(";base64", ignoreCase = true)) {
            Base64.decode(body, Base64.DEFAULT)
        } else {
            // Percent-decoded as ISO-8859-1 so each decoded character becomes one byte of 0 to
            // 255. URLDecoder also turns '+' into a space.
            URLDecoder.decode(body, "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
        }
        checkSpace(bytes.size.toLong())
        // At most the first 16 bytes decide the file type; an unknown type fails before anything
        // is written.
        val kind = UrlRules.detect(bytes.copyOf(minOf(16, bytes.size)))
        if (kind == UrlRules.FileKind.UNKNOWN) {
            throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
        }
        val s = Sink()
        try {
            s.write(bytes, 0, bytes.size)
            progress(id, s.size, s.size)
            s.close()
            complete(id, name, s, kind)
        } catch (e: Throwable) {
            s.abort()
            throw e
        }
    }

    private suspend fun blobDownload(id: Long, name: String, r: DownloadRequest) {
        // A random global property name per download, quoted as a JS string, holds this download's
        // state on the page and can't clash with another download.
        val bridge = "window[" + JSONObject.quote("__voDownload_" + UUID.randomUUID()) + "]"

        val page = app.browser.beginBlob()
            ?: throw FatalDownloadException("Браузер закрыт, blob-ссылку прочитать нельзя")
        var sink: Sink? = null
        var done = false
        try {
            // A blob URL must have the same origin as the page now open; otherwise the download is
            // refused.
            if (!UrlRules.sameOrigin(r.url, page.pageUrl)) {
                throw FatalDownloadException("Ссылка принадлежит другой странице, загрузка запрещена")
            }
            // 1) фетчим blob внутри страницы, чтобы достать сам Blob и его размер.
            page.eval("(function(u){var d=$bridge={s:'loading',b:null,c:null};" +
                "fetch(u).then(function(r){return r.blob()}).then(function(b){d.b=b;d.size=b.size;d.s='ready'})" +
                ".catch(function(e){d.s='error'});return 'started'})(${JSONObject.quote(r.url)})")
            var ready = false
            note(id, null, DownloadReason.PAGE)
            // Polls every 500 ms up to 240 times, about 120 s in all. Once ready, the remaining
            // iterations do nothing, since return@repeat only skips the current one.
            repeat(240) {
                if (ready) return@repeat
                delay(500)
                when (page.eval("($bridge||{}).s||''")) {
                    "ready" -> ready = true
                    "error" -> throw FatalDownloadException("Страница не отдала файл")
                }
            }
            if (!ready) throw FatalDownloadException("Страница слишком долго готовила файл")
            active(id)
            // The size is read back as a string; text that is not a number is fatal.
            val size = page.eval("String(($bridge||{}).size)").toLongOrNull()
                ?: throw FatalDownloadException("Неизвестный размер")
            checkSpace(size)

            var kind = UrlRules.FileKind.UNKNOWN
            // The blob is read in 512 KiB slices. Each slice goes through FileReader as a data
            // URL, and only the base64 after the comma is sent back.
            val chunkSize = 512 * 1024L
            var offset = 0L
            while (offset < size) {
                coroutineContext.ensureActive()
                val len = minOf(chunkSize, size - offset)
                // 2) читаем кусок через FileReader -> data:...;base64 -> чистый base64.
                page.eval("(function(o,n){var d=$bridge;d.c=null;" +
                    "var rd=new FileReader();rd.onload=function(){var s=rd.result;" +
                    "d.c=s.substring(s.indexOf(',')+1)};" +
                    "rd.onerror=function(){d.c='ERR'};" +
                    "rd.readAsDataURL(d.b.slice(o,o+n));return 'ok'})($offset,$len)")
                var b64: String? = null
                var tries = 0
                // Up to 600 polls of 100 ms, about 60 s, for each slice.
                while (tries < 600 && b64 == null) {
                    delay(100)
                    val c = page.eval("($bridge||{}).c||''")
                    when {
                        c == "ERR" -> throw FatalDownloadException("Ошибка чтения файла на странице")
                        c.isNotEmpty() -> b64 = c
                    }
                    tries++
                }
                val chunk = b64?.let { Base64.decode(it, Base64.DEFAULT) }
                    ?: throw FatalDownloadException("Страница не ответила")
                // Each slice must be exactly the requested length; the last slice is size minus
                // offset.
                if (chunk.size.toLong() != len) {
                    throw FatalDownloadException("Страница вернула неверный размер части файла")
                }
                if (sink == null) {
                    // 3) первый кусок решает судьбу: видео перед нами или нет.
                    kind = UrlRules.detect(chunk.copyOf(minOf(16, chunk.size)))
                    if (kind == UrlRules.FileKind.UNKNOWN) {
                        throw FatalDownloadException("Это не видео и не архив с видео, файл отброшен")
                    }
                    sink = Sink()
                }
                sink!!.write(chunk, 0, chunk.size)
                offset += chunk.size
                progress(id, offset, size)
            }
            val s = sink ?: throw FatalDownloadException("Файл пустой")
            s.close()
            complete(id, name, s, kind)
            // Set only after complete returns, so a failure in complete also leaves the sink to be
            // aborted in finally.
            done = true
        } finally {
            // NonCancellable lets cleanup run even after cancellation; a failed delete does not
            // skip page.close().
            withContext(NonCancellable) { deleteBlobSlot(page, bridge) }
            // Недокачанный файл на диске не нужен.
            if (!done) sink?.abort()
        }
    }

    /** A finished file: check it and add it to the library. */
    private suspend fun complete(id: Long, name: String, s: Sink, kind: UrlRules.FileKind) {
        // The card shows PROCESSING while the file is checked and imported.
        note(id, "Проверяю и добавляю в библиотеку", DownloadReason.PROCESSING)
        when (kind) {
            UrlRules.FileKind.VIDEO -> {
                // A torn/wrong file must never land in the library.
                try {
                    // The sink's SHA-256 goes with the file. A failed folder lookup passes a null
                    // collection.
                    importer.register(s.id, name, s.size, s.sha(), collectionId = downloadsFolder())
                    // Marks the sink registered once the library has accepted the file.
                    s.registered()
                } catch (e: Throwable) {
                    // Any failure to register deletes the stored file and reports it as fatal.
                    app.vault.delete(s.id)
                    throw FatalDownloadException("Файл не прошёл проверку: ${e.message}")
                }
                finish(id, DownState.DONE, "Добавлено в папку «Загрузки»")
            }
            // A zip is unpacked, and extractZip deletes the archive afterwards.
            UrlRules.FileKind.ZIP -> extractZip(id, s)

            UrlRules.FileKind.UNKNOWN ->
                throw FatalDownloadException("Неизвестный тип файла")
        }
    }

    /** Imports every video from an archive; other files in it are counted as skipped. */
    private suspend fun extractZip(id: Long, archive: Sink) {
        // Looked up once; every imported entry goes to the same collection.
        val target = downloadsFolder()
        var added = 0
        var skipped = 0
        try {
            // The archive is read back decrypted from the vault as a stream, with no plain copy on
            // disk.
            ZipInputStream(EncryptedInputStream(app.vault.openReader(archive.id))).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    coroutineContext.ensureActive()
                    // The extension is the text after the last dot, lowercased; a name with no dot
                    // has an empty extension.
                    val ext = entry.name.substringAfterLast('.', "").lowercase()
                    if (!entry.isDirectory && ext in ImportManager.ALLOWED) {
                        // The hash is computed while the entry streams into the vault, so register
                        // gets it without a second read.
                        val digest = MessageDigest.getInstance("SHA-256")
                        // NonClosing: closing the entry stream must not close the zip.
                        val got = app.vault.importFrom(
                            DigestInputStream(NonClosing(zip), digest)
                        )
                        val name = UrlRules.fileName(null, entry.name)
                        try {
                            importer.register(
                                got.id, name, got.plainSize,
                                digest.digest().joinToString("") { "%02x".format(it) },
                                collectionId = target,
                            )
                            added++
                        } catch (_: Throwable) {
                            app.vault.delete(got.id)
                            skipped++
                        }
                    } else if (!entry.isDirectory) {
                        skipped++
                    }
                    entry = zip.nextEntry
                }
            }
        } finally {
            // The archive is removed whether or not unpacking succeeded.
            app.vault.delete(archive.id)
        }
        // Thrown after the archive is already gone, so a zip with no usable video leaves nothing
        // behind.
        if (added == 0) throw FatalDownloadException("В архиве нет подходящих видео")
        finish(
            id, DownState.DONE,
            "Из архива добавлено в папку «Загрузки»: $added" +
                if (skipped > 0) ", пропущено: $skipped" else "",
        )
    }

    /** Leaves the wrapped stream open when closed. */
    private class NonClosing(input: InputStream) : FilterInputStream(input) {
        override fun close() {}
    }

    /** Probe result for a media candidate. */
    class Probe(val seconds: Double?, val bytes: Long?, val height: Int,
        val notVideo: Boolean = false, val error: String? = null) {
        /**
         * Uses seconds when known, otherwise bytes / 400,000; 8,000,000 bytes gives 20. With
         * neither value the score is 0.
         */
        val score: Double get() = seconds ?: ((bytes ?: 0L) / 400_000.0)
        /**
         * A score from 0.001 to 90 counts as an ad. The 20 above does; 0 (nothing known) does not.
         */
        val looksLikeAd: Boolean get() = score in 0.001..90.0
    }

    // Writes a download into an encrypted partial file in the vault and hashes the bytes as they pass.
    // A resumed sink continues the existing partial file and starts counting from its committed size.
    internal inner class Sink(val id: String = app.vault.newId(), resume: Boolean = false) {
        /**
         * Bytes written through this sink, starting from the writer's committed size when a
         * partial is reopened.
         */
        var size = 0L
            private set
        private val md = MessageDigest.getInstance("SHA-256")
        private val out: EncryptingOutputStream =
            (if (resume) app.vault.resumePartialWriter(id, md) else app.vault.openPartialWriter(id)).also { size = it.committed }
        private var closed = false
        private val ownership = DownloadOwnership()

        fun registered() {
            ownership.registered()
        }

        fun write(b: ByteArray, o: Int, n: Int) {
            out.write(b, o, n)
            md.update(b, o, n)
            size += n
        }

        /**
         * Returns the byte count the writer has committed so far. Ticker stores it in the journal
         * record.
         */
        fun checkpoint(): Long = out.checkpoint()

        /**
         * Can be called more than once; after the first call, or after close, it returns the
         * committed size. If the writer fails to pause, 0 is returned.
         */
        fun pause(): Long {
            if (closed) return out.committed
            closed = true
            return runCatching { out.pause() }.getOrDefault(0L)
        }

        /**
         * Closes the writer and commits the partial to a vault file. A failed commit throws, and a
         * second close does nothing.
         */
        fun close() {
            if (!closed) {
                closed = true
                out.close()
                if (!app.vault.commitPartial(id)) {
                    throw IOException("Не удалось сохранить файл")
                }
            }
        }

        /**
         * MessageDigest.digest() finishes and resets the hash, so this value is valid only on the
         * first call.
         */
        fun sha(): String = md.digest().joinToString("") { "%02x".format(it) }

        /**
         * The cleanup runs inside DownloadOwnership.abort. It stops an open writer, then tries to
         * delete both the partial and the vault file, ignoring each failure.
         */
        fun abort() {
            ownership.abort {
                if (!closed) {
                    closed = true
                    runCatching { out.pause() }
                }
                runCatching { app.vault.deletePartial(id) }
                runCatching { app.vault.delete(id) }
            }
        }
    }

    // Throttles progress updates (at most every 250 ms unless forced) and checkpoints
    // (every 8 MiB or 10 s unless forced) for a running download.
    internal inner class Ticker(val id: Long, val s: Saved, val sink: Sink) {
        /**
         * lastUi starts at 0, so the first tick always updates the card. Checkpoint timing starts
         * at creation, so the first checkpoint waits.
         */
        private var lastUi = 0L
        private var lastCp = System.currentTimeMillis()
        private var lastCpBytes = sink.size

        suspend fun tick(total: Long, force: Boolean = false) {
            val now = System.currentTimeMillis()
            if (force || now - lastUi >= 250) {
                lastUi = now
                progress(id, sink.size, total)
            }
            // A checkpoint runs after 8 MiB written since the last one, after 10 s, or when
            // forced, for example before a retry wait.
            if (force || sink.size - lastCpBytes >= 8L * 1024 * 1024 || now - lastCp >= 10_000) {
                lastCp = now
                lastCpBytes = sink.size
                val committed = sink.checkpoint()
                synchronized(s) {
                    s.committed = committed
                    // Any committed bytes reset the failure count in the journal.
                    if (committed > 0) s.fails = 0
                }
                // Every checkpoint rewrites the encrypted state file, so after a crash a resume
                // can start at most one checkpoint behind.
                persist()
            }
        }
    }
}
