package app.belnevex.vault.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import app.belnevex.vault.App
import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.library.ImportManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class DownloadCenter(private val app: App) {

    companion object {
        private const val STATE_VERSION = 2
        const val DOWNLOADS_FOLDER = "Загрузки"
        /**
         * 2 MiB = 2,097,152 bytes.
         */
        private const val PART_SIZE = 2L * 1024 * 1024
        private const val PARALLEL = 4
        /**
         * 16 MiB = 16,777,216 bytes.
         */
        private const val PARALLEL_MIN = 16L * 1024 * 1024
        private const val NET_RETRIES = 8
        private const val MAX_RESUME_FAILS = 6
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _jobs = MutableStateFlow<List<DownloadJob>>(emptyList())
    val jobs: StateFlow<List<DownloadJob>> = _jobs.asStateFlow()
    private val running = ConcurrentHashMap<Long, Job>()
    private val counter = AtomicLong(0)

    @Volatile private var stateLoaded = false
    private val importer = ImportManager(app)
    private val folderLock = Mutex()
    private val queuePrefs = app.getSharedPreferences("download_queue_controls", Context.MODE_PRIVATE)
    private val manualPauses = ManualDownloadPauses(
        read = { queuePrefs.getStringSet("manual_pauses", emptySet())?.toSet().orEmpty() },
        write = { keys -> queuePrefs.edit().putStringSet("manual_pauses", keys).commit() },
    )

    // Part files left over from an earlier run are dropped on start.
    private val partCache: File = File(app.noBackupFilesDir, "download-parts").apply {
        mkdirs()
        // Only plain files are deleted; subdirectories stay.
        listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    private val http = OkHttpClient.Builder()
        .followRedirects(true).followSslRedirects(false)
        .addNetworkInterceptor(DownloadCookieInterceptor { url ->
            CookieManager.getInstance().getCookie(url.toString())
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val saved = ConcurrentHashMap<String, Saved>()
    private val keyOfJob = ConcurrentHashMap<Long, String>()
    private val stateLock = Mutex()

    init {
        scope.launch {
            app.session.unlocked.collect { unlocked ->
                if (unlocked) {
                    loadState()
                } else {
                    // Locking drops all in-memory state and cancels running jobs. Resetting
                    // stateLoaded lets the next unlock reload from disk.
                    _jobs.value = emptyList()
                    saved.clear()
                    keyOfJob.clear()
                    running.values.forEach { it.cancel() }
                    running.clear()
                    stateLoaded = false
                    manualPauses.clear()
                    // Leftover parts are deleted, so a later resume starts without them.
                    partCache.listFiles()?.forEach { it.delete() }
                }
            }
        }
    }

    // Finds the shared downloads collection, creating it when missing; null on a database error.
    private suspend fun downloadsFolder(): Long? = folderLock.withLock {
        // Lock order is folderLock, then the database mutation lock. Holding folderLock across
        // lookup and insert keeps two callers from both creating the collection.
        app.dbHolder.mutationLock.withLock {
            runCatching {
                val dao = app.dbHolder.get().dao()
                dao.collectionIdByName(DOWNLOADS_FOLDER)
                    ?: dao.insertCollection(CollectionEntity(name = DOWNLOADS_FOLDER))
            }.getOrNull()
        }
    }

    private fun toast(text: String) {
        // Toasts must be shown on the main thread, and any failure there is swallowed.
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }
    }

    private val stateFile: File
        get() = File(app.filesDir, "downloads.state")

    // Length-prefixed UTF-8; a length of -1 stands for null.
    private fun DataOutputStream.writeStr(v: String?) {
        if (v == null) { writeInt(-1); return }
        val b = v.toByteArray(Charsets.UTF_8)
        writeInt(b.size); write(b)
    }

    private fun DataInputStream.readStr(): String? {
        val n = readInt()
        if (n < 0) return null
        // Caps a single string at 1,000,000 bytes so a corrupt or truncated state file fails with
        // IOException instead of allocating a huge buffer.
        if (n > 1_000_000) throw IOException("bad state")
        val b = ByteArray(n); readFully(b)
        return String(b, Charsets.UTF_8)
    }
}
