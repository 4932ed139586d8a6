package app.belnevex.vault.db

import androidx.room.Entity

/** A user tag on a video. */
@Entity(tableName = "video_tags", primaryKeys = ["videoId", "tag"])
data class TagEntity(val videoId: String, val tag: String)
