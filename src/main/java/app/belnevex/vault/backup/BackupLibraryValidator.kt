/*
 * Checks a backup copy's library. It opens the copied database with the data key through the
 * injected opener and runs an SQLite quick check. It then confirms that the vault directory holds
 * the file for every catalog row and reads each expected file to its end through
 * EncryptedInputStream. In full mode it also reads every file the vault lists and compares the
 * SHA-256 of the decrypted content with the catalog hash. forContext supplies a Room opener that
 * passes an HMAC-derived passphrase to SQLCipher.
 */
package app.belnevex.vault.backup

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.db.AppDatabase
import app.belnevex.vault.db.DbHolder
import app.belnevex.vault.library.isPhoto
import app.belnevex.vault.store.Vault
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

class BackupLibraryValidator(private val openDatabase: (File, ByteArray) -> AppDatabase) {
    data class Checked(val videos: Int, val photos: Int, val files: Int)

    suspend fun validate(
        database: File?,
        vaultDirectory: File,
        dek: ByteArray,
        full: Boolean = false,
        onFileChecked: (checked: Int, total: Int) -> Unit = { _, _ -> },
    ): Checked {
        // With no database file there is nothing to check, so zero counts come back without
        // opening anything.
        if (database == null) return Checked(0, 0, 0)
        val source = openDatabase(database, dek)
        val buffer = ByteArray(256 * 1024)
        try {
            // Any first row other than "ok", or no row at all, counts as a damaged database.
            source.openHelper.writableDatabase.query("PRAGMA quick_check").use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "ok")
                    throw IOException("Повреждена база в копии")
            }
            val videos = source.dao().allVideos()
            // File checks cover rows from allVideos plus trashOlderThan(Long.MAX_VALUE), but only
            // allVideos feeds the returned video and photo counts.
            val rows = videos + source.dao().trashOlderThan(Long.MAX_VALUE)
            val vault = Vault(vaultDirectory) { dek }
            val expected = LinkedHashSet<String>()
            rows.forEach { video ->
                listOfNotNull(video.id, video.thumbId).forEach { id ->
                    currentCoroutineContext().ensureActive()
                    // A missing id file fails the whole check, while a missing thumbId file is
                    // only skipped; LinkedHashSet drops duplicates and keeps first-seen order.
                    if (vault.exists(id)) expected.add(id)
                    else if (id == video.id) throw IOException("В копии отсутствует файл библиотеки")
                }
            }
            // Files the vault lists that have no row are still read and counted in full mode.
            if (full) expected.addAll(vault.list())
            // Only 64-character hex hashes are verified, so a row whose sha256 is "abc" has its
            // file read but not hashed.
            val hashes = if (full) rows.filter { it.sha256.matches(HASH) }.associate {
                it.id to it.sha256
            } else emptyMap<String, String>()
            var checked = 0
            expected.forEach { id ->
                currentCoroutineContext().ensureActive()
                val digest = hashes[id]?.let { MessageDigest.getInstance("SHA-256") }
                vault.openReader(id).use { input ->
                    EncryptedInputStream(input).use { stream ->
                        var bytesRead: Int
                        // The stream is drained even when no digest is kept, so every expected
                        // file is read to its end.
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            bytesRead = stream.read(buffer)
                            if (bytesRead < 0) break
                            digest?.update(buffer, 0, bytesRead)
                        }
                    }
                }
                digest?.let {
                    val sum = it.digest().joinToString("") { byte -> "%02x".format(byte) }
                    if (!sum.equals(hashes[id], ignoreCase = true))
                        throw IOException("Контрольная сумма файла не совпадает с каталогом копии")
                }
                // The total is fixed once expected is complete, so progress runs from 1 up to
                // expected.size.
                onFileChecked(++checked, expected.size)
            }
            val photos = videos.count { video -> isPhoto(video) }
            // For example, 10 rows from allVideos with 3 photos give 7 videos and 3 photos.
            return Checked(videos.size - photos, photos, checked)
        } finally {
            // This runs on success, failure and cancellation, so the buffer is wiped and the
            // database is closed every time.
            buffer.fill(0)
            source.close()
        }
    }

    companion object {
        private val HASH = Regex("[0-9a-fA-F]{64}")

        // Fails instead of letting Room create an empty database when the copy has none.
        val rejectCreation = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                throw IOException("В копии нет читаемой базы библиотеки")
            }
        }

        fun forContext(context: Context): BackupLibraryValidator = BackupLibraryValidator { file, dek ->
            // The database passphrase is derived from the data key via HMAC.
            val key = Mac.getInstance("HmacSHA256").apply {
                // HMAC-SHA256 keyed by dek over a fixed label yields a 32-byte passphrase.
                init(SecretKeySpec(dek, "HmacSHA256"))
            }.doFinal("belnevex-db-v1".toByteArray())
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java,
                file.absolutePath)
                .openHelperFactory(SupportOpenHelperFactory(key))
                .addCallback(rejectCreation)
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .addMigrations(DbHolder.MIGRATION_1_2, DbHolder.MIGRATION_2_3,
                    DbHolder.MIGRATION_3_4, DbHolder.MIGRATION_4_5)
                .build()
        }
    }
}
