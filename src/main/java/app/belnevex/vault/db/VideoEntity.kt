package app.belnevex.vault.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One imported video. */
@Entity(tableName = "videos")
data class VideoEntity(
    @PrimaryKey val id: String,
    val title: String,
    val originalName: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val addedAt: Long,
    val lastPlayedAt: Long = 0,
    val positionMs: Long = 0,          // resume point
    val favorite: Boolean = false,
    val collectionId: Long? = null,    // null = no collection
    val sha256: String,
    val thumbId: String? = null,       // optional custom cover
    val width: Int = 0,
    val height: Int = 0,
    /** null = active; non-null = trashed-at epoch ms. */
    val deletedAt: Long? = null,
)
