/*
 * Aggregates per-day watch rows and the video list into a single Stats snapshot relative to the
 * given today, and formats durations for display. compute first folds the valid rows into two
 * maps, per date and per video, and every later figure reads from those maps.
 */
package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.db.WatchDay
import java.time.LocalDate

object StatsLogic {

    /** Сколько видео максимум попадает в «лучшие». */
    const val TOP_LIMIT = 20

    const val TOP_PAGE_SIZE = 5

    /** Ключ дня — ISO‑дата. */
    fun dayKey(d: LocalDate): String = d.toString()

    fun compute(
        rows: List<WatchDay>,
        videos: List<VideoEntity>,
        today: LocalDate,
    ): Stats {
        val byDay = HashMap<LocalDate, Long>()
        val perVideo = HashMap<String, Long>()
        for (r in rows) {
            // Rows with zero or negative ms, or with a day string that LocalDate cannot parse, are
            // dropped and count toward neither map.
            if (r.ms <= 0) continue
            val d = runCatching { LocalDate.parse(r.day) }.getOrNull() ?: continue
            byDay[d] = (byDay[d] ?: 0L) + r.ms
            perVideo[r.videoId] = (perVideo[r.videoId] ?: 0L) + r.ms
        }

        val totalMs = byDay.values.sum()
        val activeDays = byDay.size

        // серия: идём назад от сегодня; сегодня без просмотров не рвёт серию
        var streak = 0
        // If today has no watch time but yesterday and the day before do, the walk starts at
        // yesterday and streak ends at 2.
        var cursor = if ((byDay[today] ?: 0L) > 0) today else today.minusDays(1)
        while ((byDay[cursor] ?: 0L) > 0) { streak++; cursor = cursor.minusDays(1) }

        val titleById = videos.associate { it.id to it.title }
        // Ranks videos by summed ms, keeps at most TOP_LIMIT, and gives ids with no matching video
        // a placeholder title.
        val top = perVideo.entries
            .sortedByDescending { it.value }
            .take(TOP_LIMIT)
            .map { TopWatched(it.key, titleById[it.key] ?: "Удалённое видео", it.value) }

        fun sumSince(days: Int): Long {
            var s = 0L
            // sumSince(7) covers today plus the six previous days, and missing dates add zero.
            for (i in 0 until days) s += byDay[today.minusDays(i.toLong())] ?: 0L
            return s
        }

        return Stats(
            totalMs = totalMs,
            activeDays = activeDays,
            todayMs = byDay[today] ?: 0L,
            weekMs = sumSince(7),
            monthMs = sumSince(30),
            avgPerActiveDayMs = if (activeDays == 0) 0L else totalMs / activeDays,
            bestDay = byDay.entries.maxByOrNull { it.value }?.let { it.key to it.value },
            streak = streak,
            last14 = (13 downTo 0).map { back ->
                val d = today.minusDays(back.toLong())
                d to (byDay[d] ?: 0L)
            },
            top = top,
            videoCount = videos.count { !it.isPhoto },
            librarySize = videos.sumOf { it.sizeBytes },
            libraryDurationMs = videos.sumOf { it.durationMs },
            firstDay = byDay.keys.minOrNull(),
        )
    }

    fun humanDuration(ms: Long): String {
        // Example: 3 725 000 ms gives 3725 s, so h = 1 and m = 2, which prints "1 ч 2 мин";
        // leftover seconds are shown only when h and m are both zero.
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        return when {
            h > 0 -> "$h ч $m мин"
            m > 0 -> "$m мин"
            else -> "$total с"
        }
    }
}
