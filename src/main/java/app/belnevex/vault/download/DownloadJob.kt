package app.belnevex.vault.download

/**
 * Data class: equality covers every field, so changed progress gives an unequal value.
 */
data class DownloadJob(
    val id: Long,
    val name: String,
    val bytes: Long = 0,     // сколько скачано
    val total: Long = 0,     // сколько всего
    val state: DownState = DownState.RUNNING,
    val message: String? = null, // текст сообщения о состоянии
    val key: String? = null,     // ключ задачи
    val canResume: Boolean = false, // true — загрузку можно продолжить
    val reason: DownloadReason = DownloadReason.NONE,
    val retryAtMs: Long? = null, // время автоматического возобновления, мс
)
