package app.belnevex.vault.library

/** Строка «лучших»: видео, его название и сколько его смотрели. */
data class TopWatched(
    val videoId: String,
    val title: String,
    val watchedMs: Long,
)
