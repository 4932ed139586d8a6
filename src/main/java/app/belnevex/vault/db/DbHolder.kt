package app.belnevex.vault.db

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.belnevex.vault.security.Session
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Holds the SQLCipher-encrypted [AppDatabase] and opens it on first use with a passphrase
 * derived from the session's DEK. [close] drops the open handle.
 */
class DbHolder(private val context: Context, private val session: Session) {
    private var db: AppDatabase? = null

    /** One shared lock for library mutations. */
    val mutationLock = Mutex()

    /**
     * Synchronized so concurrent first calls build only one database instance. close and
     * closeIfLocked share the same lock.
     */
    @Synchronized
    fun get(): AppDatabase {
        db?.let { return it }
        // Database passphrase = HMAC-SHA256(DEK, "belnevex-db-v1").
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(session.requireDek(), "HmacSHA256"))
        // A label different from the per-file key input keeps this passphrase apart from the file
        // keys.
        val passphrase = mac.doFinal("belnevex-db-v1".toByteArray(Charsets.UTF_8))
        val factory = SupportOpenHelperFactory(passphrase)
        val built = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
            .openHelperFactory(factory)
            // Never drop user data on a schema bump — migrate explicitly (MIGRATION_*).
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .build()
        db = built
        return built
    }

    @Synchronized
    fun close() {
        // Close errors are swallowed, so the handle is always dropped and the next get reopens it.
        runCatching { db?.close() }
        db = null
    }

    /**
     * Close the database, but only when the session is locked and no background operation
     * still uses it ([Session.hasBackgroundUsers]).
     */
    @Synchronized
    fun closeIfLocked() {
        // The check and the close run under the same lock as get, so no reopen can interleave with
        // them.
        if (!session.unlocked.value && !session.hasBackgroundUsers()) close()
    }

    companion object {
        const val DB_NAME = "belnevex.db"

        /** v4 → v5: adds the `video_heat` table. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room validates tables against the entities after migrating, so this SQL must
                // match HeatBucket's schema exactly.
                db.execSQL("CREATE TABLE IF NOT EXISTS `video_heat` (`videoId` TEXT NOT NULL, `bucket` INTEGER NOT NULL, `ms` INTEGER NOT NULL, PRIMARY KEY(`videoId`, `bucket`))")
            }
        }

        /** v3 → v4: `videos.deletedAt` column + `video_moments` table. Both additive. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so existing rows get NULL for deletedAt.
                db.execSQL("ALTER TABLE `videos` ADD COLUMN `deletedAt` INTEGER")
                db.execSQL("CREATE TABLE IF NOT EXISTS `video_moments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `label` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
            }
        }

        /** v2 → v3: per-day watch time (`video_watch_stats`). Additive — no existing table changes. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `video_watch_stats` (`day` TEXT NOT NULL, `videoId` TEXT NOT NULL, `ms` INTEGER NOT NULL, PRIMARY KEY(`day`, `videoId`))")
            }
        }

        /** v1 → v2: the saved-links `bookmarks` table. No existing table changes. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `tags` TEXT NOT NULL, `note` TEXT NOT NULL, `addedAt` INTEGER NOT NULL)")
            }
        }
    }
}
