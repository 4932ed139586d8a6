package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity

/** Сегмент видео [startMs, endMs] с оценкой score. */
data class Segment(
    val video: VideoEntity,
    val startMs: Long,
    val endMs: Long,
    val score: Long,
)
