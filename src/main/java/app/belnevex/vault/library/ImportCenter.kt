package app.belnevex.vault.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.download.DownloadService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app-level import queue. Pending imports are stored as `Uri` strings
 * in prefs and drained one file at a time; progress, duplicate prompts and
 * the final summary are published as state flows.
 */
class ImportCenter(private val app: App) {

    data class Progress(val total: Int, val done: Int, val fraction: Float) {
        /** 1-based index of the file the runner is working on, capped at total. */
        val fileNo: Int get() = ((done + 1).coerceAtMost(maxOf(total, 1)))
        /** Overall batch percent. */
        val percent: Int get() =
            if (total == 0) 0 else (((done + fraction) / total) * 100).toInt().coerceIn(0, 100)
    }

    data class Summary(
        val requested: Int,
        val imported: List<Pair<Uri, String>>,
        val failed: List<String>,
        val skipped: List<String> = emptyList(),
    )

    class DupPrompt(
        val existingTitle: String,
        val name: String,
        val answer: CompletableDeferred<Pair<Boolean, Boolean>>, // answer, apply-to-whole-batch
    )

    val dupPrompt = MutableStateFlow<DupPrompt?>(null)
    val progress = MutableStateFlow<Progress?>(null)
    val result = MutableStateFlow<Summary?>(null)
    val running = MutableStateFlow(false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = app.getSharedPreferences("import_queue", Context.MODE_PRIVATE)
    private val importer = ImportManager(app)
    private var job: Job? = null

    // Batch report accumulators; kept across a pause so the resumed drain
    // reports the whole batch.
    private val okAcc = ArrayList<Pair<Uri, String>>()
    private val failAcc = ArrayList<String>()
    private val skipAcc = ArrayList<String>()

    // Set by pause(); the remaining pending files stay queued.
    @Volatile private var paused = false

    @Volatile private var cancelled = false
    // Answer remembered for the rest of the batch once the user picks
    // "always" (the runner loops video-by-video, so it must outlive a file).
    @Volatile private var dupAll: Boolean? = null

    /**
     * An empty store splits to a single blank entry, which the filter removes.
     */
    private fun pending(): List<String> =
        (prefs.getString("pending", "") ?: "").split("\n").filter { it.isNotBlank() }

    private fun savePending(l: List<String>) {
        prefs.edit().putString("pending", l.joinToString("\n")).apply()
    }

    fun hasPending(): Boolean = pending().isNotEmpty()

    /** Append a batch (plus per-uri persistable grants) and drain. */
    @Synchronized
    fun enqueue(uris: List<Uri>) {
        if (uris.isEmpty()) return
        for (u in uris) {
            // Try a read+write persistable grant, fall back to read-only.
            runCatching {
                // A write grant can fail when the picker granted read only, so read is tried next.
                app.contentResolver.takePersistableUriPermission(
                    u,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }.onFailure {
                runCatching {
                    app.contentResolver.takePersistableUriPermission(
                        u, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
        }
        savePending(pending() + uris.map { it.toString() })
        prefs.edit().putInt("total", prefs.getInt("total", 0) + uris.size).apply()
        start()
    }

    /** Restart the drain if items are pending and no drain is active. */
    @Synchronized
    fun resumeIfPending() {
        if (hasPending() && job?.isActive != true) start()
    }

    @Synchronized
    fun cancel() {
        val j = job
        if (j != null && j.isActive) {
            cancelled = true
            savePending(emptyList())
            // Completing the open prompt with (no skip, not always) wakes an askDup() that is
            // waiting, so the runner can see the cancel flag and stop.
            dupPrompt.value?.answer?.complete(false to false)
        } else {
            // No drain runs (a pause stopped it): the queue, its counters and the kept report go here.
            paused = false
            savePending(emptyList())
            resetBatch()
        }
    }

    /** Drops the batch's counters and its report. */
    private fun resetBatch() {
        okAcc.clear(); failAcc.clear(); skipAcc.clear()
        prefs.edit().putInt("total", 0).putInt("done", 0).apply()
    }

    /** Pause the queue: the running drain is cancelled and the remaining
     *  files stay pending for a later resume. */
    @Synchronized
    fun pause() {
        val j = job ?: return
        if (j.isCompleted) return
        paused = true
        // The answer is completed before the job is cancelled so the waiting askDup() gets a value
        // instead of hanging. The prompt is cleared here because askDup() may not reach its own
        // reset.
        dupPrompt.value?.answer?.complete(false to false)
        dupPrompt.value = null
        j.cancel()
    }

    private suspend fun askDup(existing: VideoEntity, name: String): Boolean {
        dupAll?.let { return it }
        val ans = CompletableDeferred<Pair<Boolean, Boolean>>()
        dupPrompt.value = DupPrompt(existing.title, name, ans)
        val (skip, always) = ans.await()
        dupPrompt.value = null
        // Only an "always" answer is remembered. start() resets it, so it lasts for one drain.
        if (always) dupAll = skip
        return skip
    }

    private fun start() {
        // Do not preempt a running drain: it re-reads pending() per file,
        // so newly enqueued items are picked up as it goes.
        if (job?.isCompleted == false) return
        cancelled = false
        paused = false
        dupAll = null
        // If the background hold can't be taken, the queue waits and no
        // progress is shown.
        try { app.session.retainBackground() } catch (_: Exception) { return }
        running.value = true
        // Best-effort foreground service.
        runCatching { DownloadService.start(app) }
        job = scope.launch {
            // The head is re-read per file, so an item enqueued while the
            // drain is alive joins this run's report.
            var uri: String?
            try {
                // Reading the head under the same lock as enqueue(), cancel() and pause() keeps it
                // from interleaving with their prefs writes.
                while (synchronized(this@ImportCenter) { pending().firstOrNull() }
                        .also { uri = it } != null) {
                    // These are read again for each file, so a batch enqueued mid-run grows the
                    // denominator.
                    val total = prefs.getInt("total", 0)
                    val done = prefs.getInt("done", 0)
                    progress.value = Progress(total, done, 0f)
                    // One file per import call.
                    val batch = importer.import_(
                        listOf(Uri.parse(uri!!)),
                        onPhase = { f -> progress.value = Progress(total, done, f) },
                        cancelRequested = { cancelled || paused },
                        dup = { existing, name -> askDup(existing, name) },
                        // Per-file content callbacks are ignored here.
                        onContent = { _, _, _ -> },
                    )
                    synchronized(this@ImportCenter) {
                        okAcc += batch.imported
                        // A paused file stays queued and will be retried on resume, so its failure
                        // is not reported now.
                        if (!paused) failAcc += batch.failed
                        skipAcc += batch.skipped
                        // The file leaves the queue unless the batch was
                        // cancelled, or paused with nothing imported or
                        // skipped.
                        if (!cancelled &&
                            (!paused || batch.imported.isNotEmpty() || batch.skipped.isNotEmpty())) {
                            // Drops the head re-read under the lock rather than rebuilding from a
                            // copy, so items appended by enqueue() during the import are kept.
                            savePending(pending().drop(1))
                            prefs.edit().putInt("done", done + 1).apply()
                        }
                    }
                    // The break comes after the bookkeeping so the current file's outcome is still
                    // recorded.
                    if (cancelled || paused) break
                }
            } finally {
                val total = prefs.getInt("total", 0)
                // The lists are copied before the accumulators may be cleared below.
                val summary = Summary(total, ArrayList(okAcc), ArrayList(failAcc), ArrayList(skipAcc))
                // Pause keeps the accumulators — the resumed drain's final
                // report must cover the WHOLE logical job. Completion or
                // cancel resets the job.
                if (!paused) resetBatch()
                progress.value = null
                // No summary is published while paused, or when total is 0.
                if (total > 0 && !paused) {
                    result.value = summary
                }
                running.value = false
                // Balance the retainBackground above on every exit.
                app.session.releaseBackground()
                app.dbHolder.closeIfLocked()
            }
        }
    }
}
