/*
 * Runs against the app object from testApp() under Robolectric: a row surviving DbHolder.close()
 * and a fresh get(), a hand-built version-4 database upgraded by the app's own open path, and
 * restore recovery at start-up. newApp(app) stands for a restarted process over the same files.
 * The tests unlock the session before they touch dbHolder, and the last test expects unlock() to
 * throw when recovery could not settle.
 */
package app.belnevex.vault.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.belnevex.vault.backup.RestoreRecovery
import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = testApp()
    private fun video(id: String) = VideoEntity(id, "Clip", "clip.mp4", 1000, 10, 1, sha256 = "ab")

    @Test
    fun rowKeptAcrossCloseAndReopen() = runBlocking<Unit> {
        app.session.unlock()
        app.dbHolder.get().dao().insert(video("a"))
        // close() followed by get() reopens the file, so the row is read back from disk.
        app.dbHolder.close()
        assertEquals(listOf("a"), app.dbHolder.get().dao().videos().first().map { it.id })
    }

    @Test
    fun version4DatabaseUpgradesTo5() = runBlocking<Unit> {
        // The same path DbHolder opens under DB_NAME; the parent folder may not exist yet in a
        // fresh test.
        val path = app.getDatabasePath(DbHolder.DB_NAME).apply { parentFile?.mkdirs() }
        // Version 1's tables, then the three steps that led to version 4.
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name(path.path)
            .callback(object : SupportSQLiteOpenHelper.Callback(4) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE `videos` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `originalName` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `lastPlayedAt` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `collectionId` INTEGER, `sha256` TEXT NOT NULL, `thumbId` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    db.execSQL("CREATE TABLE `video_tags` (`videoId` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`videoId`, `tag`))")
                    db.execSQL("CREATE TABLE `collections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
                    db.execSQL("CREATE UNIQUE INDEX `index_collections_name` ON `collections` (`name`)")
                    listOf(DbHolder.MIGRATION_1_2, DbHolder.MIGRATION_2_3, DbHolder.MIGRATION_3_4).forEach { it.migrate(db) }
                    // Fifteen values: the fourteen version-1 columns plus the one extra column the
                    // three migrations leave on videos, given NULL here.
                    db.execSQL("INSERT INTO videos VALUES ('old', 'Old', 'old.mp4', 1, 1, 1, 0, 0, 0, NULL, 'cd', NULL, 0, 0, NULL)")
                }
                // The file is created fresh at version 4, so only onCreate runs and onUpgrade is
                // never needed.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build()
        // Opening writableDatabase creates the file at version 4; closing it releases the file
        // before the app opens it and upgrades it.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
        app.session.unlock()
        val dao = app.dbHolder.get().dao()
        assertEquals("Old", dao.allVideos().single().title)
        // ensureHeat and allHeat must work on the upgraded file, and one call for the one video
        // leaves exactly one heat row.
        dao.ensureHeat("old", 0)
        assertEquals(1, dao.allHeat().size)
    }

    @Test
    fun crashedRestoreRolledBackAtStartAndFailedRecoveryRefusesUnlock() {
        val vault = File(app.filesDir, "vault").apply { mkdirs(); resolve("keep").writeText("old") }
        val staged = File(app.filesDir, "staged").apply { mkdirs(); resolve("keep").writeText("new") }
        RestoreRecovery.transaction(app).replace(vault, staged)
        // The process dies here, before finish().
        val started = newApp(app)
        // storageReady() is true, the old "keep" text is back and nothing is pending, so start-up
        // rolled the unfinished replace back.
        assertTrue(started.storageReady())
        assertEquals("old", File(vault, "keep").readText())
        assertFalse(RestoreRecovery.pending(started))

        // A stash without its journal cannot be settled: the library stays closed.
        File(vault.path + ".restore-old").mkdirs()
        val stuck = newApp(app)
        // With a .restore-old directory and no journal, storageReady() is false and unlock()
        // throws IllegalStateException instead of opening the library.
        assertFalse(stuck.storageReady())
        assertThrows(IllegalStateException::class.java) { stuck.session.unlock() }
    }
}
