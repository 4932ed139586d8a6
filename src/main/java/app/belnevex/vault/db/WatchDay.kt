package app.belnevex.vault.db

import androidx.room.Entity

/** One day's watch time for one video. */
@Entity(tableName = "video_watch_stats", primaryKeys = ["day", "videoId"])
data class WatchDay(val day: String, val videoId: String, val ms: Long)
