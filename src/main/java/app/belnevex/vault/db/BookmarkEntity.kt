package app.belnevex.vault.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved web URL with a title, tags and a note. */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val url: String,
    val tags: String,
    val note: String,
    val addedAt: Long,
)
