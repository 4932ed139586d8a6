package app.belnevex.vault.library

import java.time.LocalDate

/** Всё, что нужно статистике — считается разом из просмотров по дням и списка видео. */
data class Stats(
    val totalMs: Long,
    val activeDays: Int,          // дней, когда реально смотрели
    val todayMs: Long,
    val weekMs: Long,             // последние 7 дней, включая сегодня
    val monthMs: Long,            // последние 30 дней
    val avgPerActiveDayMs: Long,
    val bestDay: Pair<LocalDate, Long>?,
    val streak: Int,              // подряд дней до (и вкл.) сегодня/вчера
    val last14: List<Pair<LocalDate, Long>>,
    val top: List<TopWatched>,
    val videoCount: Int,
    val librarySize: Long,
    val libraryDurationMs: Long,
    val firstDay: LocalDate?,     // когда появились просмотры
)
