/*
 * Room database schema at version 5 over seven entity tables, with all library queries going
 * through one DAO.
 */
package app.belnevex.vault.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising version needs a matching Migration added in DbHolder, whose migration chain currently
 * ends at 5.
 */
@Database(
    entities = [
        VideoEntity::class, TagEntity::class,
        CollectionEntity::class,
        BookmarkEntity::class,
        WatchDay::class,
        MomentEntity::class,
        HeatBucket::class,
    ],
    version = 5,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): LibraryDao
}
