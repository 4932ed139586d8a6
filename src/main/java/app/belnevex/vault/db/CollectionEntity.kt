package app.belnevex.vault.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A user-defined, named collection. */
@Entity(tableName = "collections", indices = [Index("name", unique = true)])
data class CollectionEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)
