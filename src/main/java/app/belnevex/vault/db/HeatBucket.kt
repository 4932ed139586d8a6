package app.belnevex.vault.db

import androidx.room.Entity

/** One bucket of one video's heatmap. */
@Entity(tableName = "video_heat", primaryKeys = ["videoId", "bucket"])
data class HeatBucket(val videoId: String, val bucket: Int, val ms: Long)
