package app.belnevex.vault.library

import app.belnevex.vault.db.HeatBucket
import app.belnevex.vault.db.MomentEntity
import app.belnevex.vault.db.VideoEntity
import java.util.Random
import kotlin.math.ln

/**
 * «Лучшие моменты»: подбор сегментов по тепловой карте просмотра и
 * отметкам-моментам. Горячие участки видео режутся на сегменты, а
 * сегменты разных видео чередуются, чтобы соседние клипы были из
 * разных видео.
 */
object BestLogic {

    /**
     * A bucket number n covers the span from n × 5000 ms to (n + 1) × 5000 ms, so bucket 4 starts
     * at 20 000 ms.
     */
    const val BUCKET_MS = 5_000L              // ширина бакета тепловой карты
    private const val MOMENT_SCORE = 1_000_000_000L  // «горячая точка» — берём гарантированно
    private const val MIN_LEN_MS = 8_000L
    private const val MAX_LEN_MS = 45_000L
    private const val PAD_MS = 2_000L          // запас на края окна
    private const val MIN_HOT_MS = 3_000L      // < 3 сек просмотра — не «горячее» окно

    /**
     * @param heat статистика просмотра по бакетам
     * @param videos видео (для длительности; фото исключаются)
     * @param maxSegments сколько окон вернуть (по умолчанию 15)
     * @param perVideo максимум окон с одного видео
     * @param rnd если не null — порядок определяется взвешенной
     *   жеребьёвкой (`ln(U) / weight`), а не строго по score
     */
    fun build(
        heat: List<HeatBucket>, videos: List<VideoEntity>,
        maxSegments: Int = 15, perVideo: Int = 3, rnd: Random? = null,
    ): List<Segment> {
        val videoById = videos.filterNot { it.isPhoto }.associateBy { it.id }
        val byVideo = heat.groupBy { it.videoId }
        val all = mutableListOf<Segment>()
        for ((vid, rows) in byVideo) {
            // Photos are left out of videoById, so their heat rows are dropped here too.
            val v = videoById[vid] ?: continue        // видео нет в списке (или это фото)
            if (v.durationMs <= 0) continue
            val segs = videoSegments(v, rows)
            // With rnd, the weight is score + 1 so a zero-score segment can still be drawn.
            all += if (rnd == null) segs.sortedByDescending { it.score }.take(perVideo)
            else weightedOrder(segs, rnd) { it.score + 1.0 }.take(perVideo)
        }
        if (rnd == null) {
            return interleave(all.sortedByDescending { it.score }.take(maxSegments).toMutableList())
        }
        // 1) Топ maxSegments по жеребьёвке ln(U)/score
        val candidates = weightedOrder(all, rnd) { it.score + 1.0 }.take(maxSegments)
        // 2) Ещё раз перемешиваем и чередуем видео
        return spreadVideos(weightedOrder(candidates, rnd) { it.score + 1.0 })
    }

    /** Взвешенный случайный порядок: ключ ln(U) / weight, чем больше вес,
     *  тем вероятнее элемент окажется ближе к началу. */
    fun <T> weightedOrder(items: List<T>, rnd: Random, weight: (T) -> Double): List<T> =
        items.map { it to ln(1.0 - rnd.nextDouble()) / maxOf(weight(it), 1e-9) }
            .sortedByDescending { it.second }
            .map { it.first }

    /** Чередуем видео: по возможности соседние сегменты из разных видео. */
    fun spreadVideos(list: List<Segment>): List<Segment> {
        val items = list.toMutableList()
        val out = mutableListOf<Segment>()
        var lastId: String? = null
        while (items.isNotEmpty()) {
            // If every remaining segment is from the last video, index 0 is taken and two
            // neighbours share a video.
            val idx = items.indexOfFirst { it.video.id != lastId }.takeIf { it >= 0 } ?: 0
            val picked = items.removeAt(idx)
            out += picked
            lastId = picked.video.id
        }
        return out
    }

    /**
     * «Горячие реки» на одном видео: бакеты, где просмотра не меньше 40%
     * от пикового и не меньше 3 сек; бакеты с разрывом не больше 2
     * объединяются в одну реку.
     */
    private fun videoSegments(v: VideoEntity, rows: List<HeatBucket>): List<Segment> {
        val total = HashMap<Int, Long>()
        // Rows with no positive viewing are ignored, and several rows for the same bucket are
        // added together.
        for (h in rows) if (h.ms > 0) total[h.bucket] = (total[h.bucket] ?: 0L) + h.ms
        // No positive rows means no peak and no segments.
        val peak = total.values.maxOrNull() ?: return emptyList()
        // The threshold is 40% of the peak but never below 3 s: a peak of 20 000 gives 8000, a
        // peak of 5000 gives 3000.
        val threshold = maxOf(MIN_HOT_MS, (peak * 0.4).toLong())
        val hotBuckets = total.filterValues { it >= threshold }.keys.sorted()
        if (hotBuckets.isEmpty()) return emptyList()
        val runs = mutableListOf<IntRange>()              // соседние бакеты — одна река
        var start = hotBuckets[0]
        var prev = hotBuckets[0]
        for (b in hotBuckets.drop(1)) {
            // A gap of up to 2 lets one cold bucket sit inside a run: hot 3 and 5 give 3..5, while
            // hot 3 and 6 give two runs.
            if (b - prev <= 2) prev = b
            else { runs += start..prev; start = b; prev = b }
        }
        runs += start..prev

        val out = mutableListOf<Segment>()
        for (run in runs) {
            // внутри длинной реки выбираем окно MAX_LEN_MS с максимальной
            // суммой просмотра (скользящее окно по бакетам)
            val winBuckets = ((MAX_LEN_MS + BUCKET_MS - 1) / BUCKET_MS).toInt()
            var bestStart = run.first
            var bestScore = -1L
            // Only runs longer than 9 buckets (45 000 ms rounded up to whole buckets) are searched
            // with the sliding window. Shorter runs are kept whole.
            if (run.last - run.first + 1 > winBuckets) {
                for (i in run.first..(run.last - winBuckets + 1)) {
                    val s = (i until i + winBuckets).sumOf { total[it] ?: 0L }
                    if (s > bestScore) { bestScore = s; bestStart = i }
                }
            } else {
                bestStart = run.first
            }
            val runEndBucket = if (run.last - run.first + 1 > winBuckets) bestStart + winBuckets - 1 else run.last

            var startMs = maxOf(0L, bestStart * BUCKET_MS - PAD_MS)
            // For run 4..6 this gives 18 000 to 37 000, with the end cut at the video's duration.
            var endMs = minOf(v.durationMs, (runEndBucket + 1) * BUCKET_MS + PAD_MS)
            // участок короче минимума — расширяем вокруг середины
            if (endMs - startMs < MIN_LEN_MS) {
                val mid = (startMs + endMs) / 2
                startMs = maxOf(0L, mid - MIN_LEN_MS / 2)
                endMs = minOf(v.durationMs, startMs + MIN_LEN_MS)
                // Start is worked out again after the end is cut, so the window stays 8 s where
                // the video allows it. With duration 10 000 and mid 9000 the result is 2000..10
                // 000.
                startMs = maxOf(0L, endMs - MIN_LEN_MS)
            }
            if (endMs - startMs < 1_000) continue
            // итоговый score — фактический просмотр внутри найденного окна
            val realScore = total.filterKeys { b ->
                val ms = b * BUCKET_MS
                // A bucket counts if its span overlaps the window: for startMs 13 000, bucket 2
                // (10 000) is included and bucket 1 is not.
                ms >= startMs - BUCKET_MS + 1 && ms < endMs
            }.values.sum()
            out += Segment(v, startMs, endMs, realScore)
        }
        return out
    }

    /**
     * Чередует фрагменты, чтобы соседние были из РАЗНЫХ видео — иначе
     * «шапка» может оказаться из 3 кадров одного сериала подряд.
     */
    fun interleave(segments: List<Segment>): List<Segment> {
        val remaining = segments.sortedByDescending { it.score }.toMutableList()
        val out = mutableListOf<Segment>()
        var lastVideoId: String? = null
        while (remaining.isNotEmpty()) {
            val idx = remaining.indexOfFirst { it.video.id != lastVideoId }.takeIf { it >= 0 } ?: 0
            val next = remaining.removeAt(idx)
            out += next
            lastVideoId = next.video.id
        }
        return out
    }

    /**
     * «Смарт»: на каждое видео (кроме фото и роликов короче 3 сек) до
     * [count] сегментов из [smartForVideo] — моменты, окна тепловой карты
     * и равномерно разбросанные точки. Затем сегменты выкладываются рядами:
     * сначала №1 каждого видео, потом №2 и т.д.
     * @param rnd если не null — порядок видео в каждом ряду определяется
     *   взвешенной жеребьёвкой, а первый сегмент ряда не берётся из того
     *   же видео, что предыдущий.
     */
    fun smart(
        videos: List<VideoEntity>,
        heat: List<HeatBucket>, moments: List<MomentEntity>,
        segMs: Long, count: Int, rnd: Random? = null,
    ): List<Segment> {
        val heatByVideo = heat.groupBy { it.videoId }
        val momByVideo = moments.groupBy { it.videoId }
        val perVideoSegs = mutableListOf<List<Segment>>()
        for (v in videos) {
            if (v.isPhoto || v.durationMs < 3_000) continue
            val heatRows = heatByVideo[v.id] ?: emptyList()
            val momPositions = momByVideo[v.id].orEmpty().map { it.positionMs }
            perVideoSegs += smartForVideo(v, heatRows, momPositions, segMs, count, rnd)
        }
        // максимальная по видео сумма score (моменты ограничены MOMENT_SCORE)
        val result = mutableListOf<Segment>()
        // Scores are capped at MOMENT_SCORE so one moment does not swamp the sums. The floor
        // of 1 keeps videoWeight from dividing by zero.
        val totalScore = perVideoSegs.maxOfOrNull { segs ->
            segs.sumOf { it.score.coerceAtMost(MOMENT_SCORE) }
        }?.coerceAtLeast(1L) ?: 1L
        var depth = 0
        while (true) {
            val ordered = if (rnd != null)
                // The videos are drawn again for every row, so their order changes from one depth
                // to the next.
                weightedOrder(perVideoSegs, rnd) { videoWeight(totalScore, it) }
            else
                perVideoSegs
            var row = ordered.filter { depth < it.size }.map { it[depth] }
            if (row.isEmpty()) break
            val lastId = result.lastOrNull()?.video?.id
            // Each row holds at most one segment per list, so moving the first one to the end is
            // enough.
            if (rnd != null && row.size > 1 && row.first().video.id == lastId) {
                // соседи не из одного видео
                row = row.drop(1) + row.first()
            }
            result += row
            depth++
        }
        return result
    }

    /** Вес видео в жеребьёвке «Смарта»: 1 + 20 × его сумма score,
     *  делённая на максимальную по видео (от 1 до 21). */
    private fun videoWeight(totalScore: Long, segs: List<Segment>): Double {
        val sum = segs.sumOf { it.score.coerceAtMost(MOMENT_SCORE) }
        return 1.0 + 20.0 * sum / totalScore
    }

    /**
     * Вернёт до [count] непересекающихся сегментов длиной ~[segMs] с
     * видео [v]. Кандидаты: моменты (наивысший score), окна тепловой
     * карты и равномерно разбросанные точки (score 0).
     */
    fun smartForVideo(
        v: VideoEntity, heat: List<HeatBucket>, momentsMs: List<Long>,
        segMs: Long, count: Int, rnd: Random? = null,
    ): List<Segment> {
        val dur = v.durationMs
        // The segment length is never below 1 s. If the video is shorter than that, the segment
        // end is cut to the duration.
        val s = minOf(segMs, dur).coerceAtLeast(1_000L)
        val scored = mutableListOf<Pair<Long, Long>>()     // startMs, score
        // моменты — всегда гарантированно
        for (m in momentsMs) scored += clampStart(dur, s, m - s / 3) to MOMENT_SCORE
        // тепловая карта — скользящее окно s/BUCKET бакетов
        val hist = HashMap<Int, Long>()
        for (h in heat) if (h.ms > 0) hist[h.bucket] = (hist[h.bucket] ?: 0L) + h.ms
        if (hist.isNotEmpty()) {
            // The window is s / 5000 buckets, rounded down, with at least 1: s 12 000 gives 2.
            val wBuckets = (s / BUCKET_MS).toInt().coerceAtLeast(1)
            for (start in hist.keys) {
                val winSum = (start until start + wBuckets).sumOf { hist[it] ?: 0L }
                scored += (clampStart(dur, s, start * BUCKET_MS) to winSum)
            }
        }
        // дайс — равномерно разбросанные точки (при rnd — случайные)
        val fillNeeded = maxOf(count, 1) * 2
        repeat(fillNeeded) { k ->
            val frac = (if (rnd == null) (k + 1) * 0.8 / (fillNeeded + 1) else rnd.nextDouble() * 0.8) + 0.1
            val pos = (dur * frac).toLong() - s / 2
            scored += clampStart(dur, s, pos) to 0L
        }
        // При rnd — весовой шаффл: моменты почти всегда первые, горячие
        // окна весят от 1 до 31, остальные 1. Без rnd — по убыванию score.
        val picked = mutableListOf<Pair<Long, Long>>()
        val order = if (rnd != null) {
            val maxHot = scored.filter { it.second in 1L until MOMENT_SCORE }.maxOfOrNull { it.second }?.coerceAtLeast(1L) ?: 1L
            weightedOrder(scored, rnd) { (_, w) ->
                if (w >= MOMENT_SCORE) 1_000_000.0
                else if (w > 0L) 1.0 + 30.0 * w.toDouble() / maxHot
                else 1.0
            }
        } else {
            // The sort is stable, so equal scores keep their order: moments, then heat windows,
            // then the spread points.
            scored.sortedByDescending { it.second }
        }
        for ((start, score) in order) {
            if (picked.size >= count) break
            // All candidates have the same length s, so two overlap when their starts are less
            // than s apart.
            val dup = picked.any { (a, _) -> start < a + s && a < start + s }
            if (dup) continue
            picked += start to score
        }
        return picked.map { (start, score) -> Segment(v, start, minOf(dur, start + s), score) }
    }

    private fun clampStart(dur: Long, s: Long, startMs: Long): Long =
        startMs.coerceIn(0L, maxOf(0L, dur - s))
}
