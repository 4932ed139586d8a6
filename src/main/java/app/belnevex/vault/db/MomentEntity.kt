package app.belnevex.vault.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An in-video marker, by playhead position. */
@Entity(tableName = "video_moments")
data class MomentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val videoId: String,
    val positionMs: Long,
    val label: String,
    val createdAt: Long,
)
