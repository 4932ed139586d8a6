package app.belnevex.vault.library

import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity
import java.util.Locale

/** Pure rules of the library list: search, filter and sort, continue watching, duplicates, formatting. */
object LibraryLogic {
    private const val DAY_MS = 86_400_000L
    /** How long an entry stays in the trash before purgeExpired removes it. */
    private const val TRASH_DAYS = 30

    /** The visible rows: filter, then the query against title, file name and tags, then the sort. */
    fun videoItems(
        videos: List<VideoEntity>,
        tags: List<TagEntity>,
        query: String,
        sort: SortKey,
        ascending: Boolean,
        filter: Filter,
    ): List<VideoItem> {
        val tagsById = tags.groupBy({ it.videoId }, { it.tag })
        val q = query.trim().lowercase(Locale.ROOT)
        val rows = videos.asSequence()
            .filter { !filter.favoritesOnly || it.favorite }
            .filter { filter.collectionId == null || it.collectionId == filter.collectionId }
            .filter { filter.media.matches(!it.isPhoto) }
            .map { VideoItem(it, tagsById[it.id].orEmpty()) }
            .filter { item ->
                q.isEmpty() || item.video.title.lowercase(Locale.ROOT).contains(q) ||
                    item.video.originalName.lowercase(Locale.ROOT).contains(q) ||
                    item.tags.any { it.lowercase(Locale.ROOT).contains(q) }
            }
            .toList()
        val order: Comparator<VideoItem> = when (sort) {
            SortKey.ADDED -> compareBy { it.video.addedAt }
            SortKey.DURATION -> compareBy { it.video.durationMs }
            SortKey.SIZE -> compareBy { it.video.sizeBytes }
            SortKey.TITLE -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.video.title }
            SortKey.LAST_PLAYED -> compareBy { it.video.lastPlayedAt }
        }
        return rows.sortedWith(if (ascending) order else order.reversed())
    }

    /** Started but unfinished videos, the most recently watched first, at most 10. */
    fun continueList(videos: List<VideoEntity>): List<VideoEntity> = videos
        .filter { it.positionMs > 5000 && it.positionMs < it.durationMs - 5000 && it.lastPlayedAt > 0 }
        .sortedByDescending { it.lastPlayedAt }
        .take(10)

    /** Library entries with the same content, oldest first, so the first of each group is the one kept. */
    fun duplicateGroups(videos: List<VideoEntity>): List<List<VideoEntity>> = videos
        .filter { it.deletedAt == null }
        .groupBy { it.sha256 }
        .values
        .filter { it.size > 1 }
        .map { group -> group.sortedBy { it.addedAt } }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    fun formatDuration(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024L * 1024 -> "${bytes / 1024} КБ"
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f МБ", bytes / 1048576.0)
        else -> String.format(Locale.ROOT, "%.2f ГБ", bytes / 1073741824.0)
    }

    /** Whole days, rounded up, until an entry trashed at [deletedAt] expires; never below 0. */
    fun trashDaysLeft(deletedAt: Long, now: Long): Int {
        val left = deletedAt + TRASH_DAYS * DAY_MS - now
        return ((left + DAY_MS - 1) / DAY_MS).coerceAtLeast(0).toInt()
    }
}
