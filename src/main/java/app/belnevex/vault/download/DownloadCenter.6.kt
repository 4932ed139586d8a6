package app.belnevex.vault.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

// Cancelling, pausing, finishing and updating download jobs, and starting a download by its kind.
// Members used here that are declared elsewhere in the class:
//   private suspend fun persist()
//   private suspend fun dataDownload(id: Long, name: String, url: String)
//   private suspend fun blobDownload(id: Long, name: String, r: DownloadRequest)
//   class Saved
class DownloadCenter(internal val app: App) {

  companion object

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private val _jobs = MutableStateFlow<List<DownloadJob>>(emptyList())

  private val running = ConcurrentHashMap<Long, Job>()

  private val manualPauses = ManualDownloadPauses()

  internal val saved = ConcurrentHashMap<String, Saved>()

  private val keyOfJob = ConcurrentHashMap<Long, String>()

  /** Поставить на паузу всё активное. */
  fun pauseAll() {
    // Each job is cancelled with a DownloadPausedException, so launchJobCancel reports
    // SYSTEM_PAUSE rather than CANCELLED.
    running.values.toList().forEach { it.cancel(DownloadPausedException()) }
  }

  // ---------- задача ----------

  private fun launchJobCancel(
    id: Long,
    key: String?,
    e: CancellationException,
  ) {
    // Resuming is offered only for pause exceptions whose key still has saved state.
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
    // A plain cancel() carries no DownloadPausedException, so launchJobCancel marks the job
    // CANCELLED and not resumable.
    running[id]?.cancel()
  }

  fun pause(id: Long) {
    val job = _jobs.value.firstOrNull { it.id == id } ?: return
    if (!DownloadQueue.canPause(job)) return
    val key = job.key ?: return
    val active = running[id] ?: return
    // The pause is recorded before the job is cancelled. If recording fails, the job keeps running
    // and only gets a note.
    if (!manualPauses.add(key)) {
      note(id, "Не удалось сохранить паузу. Попробуй ещё раз")
      return
    }
    active.cancel(UserDownloadPausedException())
  }

  fun discard(key: String) {
    // A key still owned by a running job is never discarded.
    if (keyOfJob.values.any { it == key }) return
    val s = saved.remove(key) ?: return
    manualPauses.remove(key)
    // A failed partial delete is ignored, because the saved entry is already gone.
    s.partId?.let { runCatching { app.vault.deletePartial(it) } }
    _jobs.update { list -> list.filter { it.key != key } }
    scope.launch {
      // Persisting runs only while a background hold is retained, and the hold is always released,
      // even if persist() throws.
      if (runCatching { app.session.retainBackground() }.isFailure) return@launch
      try { persist() } finally { app.session.releaseBackground() }
    }
  }

  fun clearFinished() {
    // Running jobs and resumable (paused) jobs stay listed.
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
    msg: String,
    reason: DownloadReason = DownloadReason.NONE,
    retryAtMs: Long? = null,
  ) {
    _jobs.update { list ->
      list.map { j ->
        if (j.id == id && j.state == DownState.RUNNING) {
          j.copy(msg = msg, reason = reason, retryAtMs = retryAtMs)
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
      // The match ignores case, so "DATA:" and "Blob:" are accepted too.
      r.url.startsWith("data:", true) -> dataDownload(id, name, r.url)
      r.url.startsWith("blob:", true) -> blobDownload(id, name, r)
      else -> throw FatalDownloadException("Разрешены только загрузки по HTTPS")
    }
  }

  private fun onWifi(): Boolean {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // With no active network the capabilities are null, which counts as not on Wi-Fi.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
  }

  private fun hasNetwork(): Boolean =
    app.getSystemService(ConnectivityManager::class.java).activeNetwork != null

  // ---------- общее ----------

  /** Нужно свободное место с запасом в 100 МБ. */
  internal fun checkSpace(need: Long) {
    // A need of 0 or less skips the check. For example, with 150 MB usable, a need of 60 MB fails,
    // since 60 > 150 - 100.
    if (need > 0 && need > app.filesDir.usableSpace - 100L * 1024 * 1024) {
      throw FatalDownloadException("Не хватает места на телефоне")
    }
  }

}
