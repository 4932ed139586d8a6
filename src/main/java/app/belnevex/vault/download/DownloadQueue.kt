/*
 * Sorts download jobs into display groups, updates their state and builds the status line shown to
 * the user. group picks exactly one DownloadGroup per job, and groups buckets a list by that
 * choice. finished, active and progressed return updated copies and never change a job whose state
 * is DONE. status builds its text from reason, state, canResume, message and retryAtMs together.
 */
package app.belnevex.vault.download

object DownloadQueue {
    fun group(job: DownloadJob): DownloadGroup = when {
        // Checked first, so a cancelled job counts as completed whatever its state is.
        job.state == DownState.DONE || job.reason == DownloadReason.CANCELLED -> DownloadGroup.COMPLETED
        job.reason == DownloadReason.USER_PAUSE || job.reason == DownloadReason.SYSTEM_PAUSE -> DownloadGroup.PAUSED
        (job.state == DownState.RUNNING || job.canResume) && job.reason in setOf(DownloadReason.WIFI, DownloadReason.NETWORK, DownloadReason.RETRY, DownloadReason.OPEN_APP, DownloadReason.PAGE) -> DownloadGroup.WAITING
        job.state == DownState.FAILED -> DownloadGroup.FAILED
        else -> DownloadGroup.ACTIVE
    }

    /**
     * Groups follow DownloadGroup declaration order, empty groups are dropped, and jobs keep their
     * input order within a group.
     */
    fun groups(jobs: List<DownloadJob>): List<Pair<DownloadGroup, List<DownloadJob>>> =
        DownloadGroup.entries.mapNotNull { g -> jobs.filter { group(it) == g }.takeIf { it.isNotEmpty() }?.let { g to it } }

    /**
     * Pausing needs a running job with a key; jobs in the PROCESSING step cannot be paused.
     */
    fun canPause(job: DownloadJob): Boolean = job.state == DownState.RUNNING && job.key != null && job.reason != DownloadReason.PROCESSING

    /**
     * Clears retryAtMs so status stops showing a retry countdown for a finished job.
     */
    fun finished(job: DownloadJob, state: DownState, message: String?, canResume: Boolean, reason: DownloadReason): DownloadJob =
        if (job.state == DownState.DONE) job else job.copy(state = state, message = message, retryAtMs = null, canResume = canResume, reason = reason)

    /**
     * Clears the message only for transient reasons, so a running job keeps any other message
     * while its reason resets to NONE.
     */
    fun active(job: DownloadJob): DownloadJob = if (job.state != DownState.RUNNING) job else job.copy(message = if (job.reason in setOf(DownloadReason.RETRY, DownloadReason.NETWORK, DownloadReason.PAGE)) null else job.message, retryAtMs = null, reason = DownloadReason.NONE)

    fun progressed(job: DownloadJob, bytes: Long, total: Long): DownloadJob = run {
        if (job.state != DownState.RUNNING) return job
        // A total of zero or less is treated as unknown and keeps the previous total.
        active(job).copy(bytes = bytes, total = if (total > 0) total else job.total)
    }

    fun status(job: DownloadJob, nowMs: Long): String {
        if (job.state == DownState.DONE) return job.message ?: "Готово"
        // Rounds the remaining time up to whole seconds: 1500 ms gives 2 and a past time gives 0;
        // the value is null when no retry is scheduled.
        val seconds = job.retryAtMs?.let { ((it - nowMs).coerceAtLeast(0) + 999) / 1000 }
        return when (job.reason) {
            DownloadReason.WIFI -> "Нужен Wi-Fi. После подключения нажми «Продолжить»"
            DownloadReason.NETWORK -> if (job.state == DownState.RUNNING && seconds != null) "Нет подключения. Повтор через $seconds с" else "Нет подключения. Проверь сеть и нажми «Продолжить»"
            DownloadReason.RETRY -> seconds?.let { "Не удалось получить данные. Повтор через $it с" } ?: "Повторная попытка"
            DownloadReason.OPEN_APP -> if (job.canResume) "Открой Povi и нажми «Продолжить»" else "Открой Povi и начни загрузку заново"
            DownloadReason.USER_PAUSE -> job.message ?: if (job.canResume) "Приостановлено тобой. Нажми «Продолжить», когда будет удобно" else "Загрузка прервана. Открой страницу и начни загрузку заново"
            DownloadReason.SYSTEM_PAUSE -> if (job.canResume) "Система приостановила фоновую работу. Можно продолжить" else "Система прервала загрузку. Открой страницу и начни загрузку заново"
            DownloadReason.CANCELLED -> "Отменено"
            DownloadReason.PAGE -> "Страница готовит файл"
            DownloadReason.PROCESSING -> job.message ?: "Проверяю и добавляю в библиотеку"
            DownloadReason.NONE -> job.message ?: if (job.state == DownState.FAILED) "Не удалось загрузить" else "Загрузка"
        }
    }
}
