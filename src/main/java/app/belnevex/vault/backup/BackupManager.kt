/*
 * Builds, checks and restores password-protected vault backups through content URIs. create takes
 * the database mutation lock, folds the WAL into the main file, then streams the data key,
 * portable settings, a video and photo count, the database file and each referenced vault file
 * through BackupFormat.Writer. verify reads every entry back through BackupFormat.Reader and
 * BackupEntries without unpacking, while fullVerify hands the archive to BackupRehearsal together
 * with a size and free-space estimate from fullCheckEstimate. restore unpacks into a temp
 * directory, validates it, and only then swaps vault, database and wrapped key in a
 * RestoreRecovery transaction under the same lock, undoing session state in finally blocks.
 */
package app.belnevex.vault.backup

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import app.belnevex.vault.App
import app.belnevex.vault.crypto.BackupFormat
import app.belnevex.vault.library.isPhoto
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Резервная копия — защищённый паролем архив: ключ данных, настройки, сведения о
 * числе видео и фото, файл базы и файлы хранилища, на которые ссылается каталог.
 */
class BackupManager(private val app: App) {

    /**
     * The path is resolved on each call; create measures and copies this file, and restore
     * replaces it along with its WAL sidecars.
     */
    private fun dbFile(): File = app.getDatabasePath("belnevex.db")

    /**
     * onProgress gets cumulative bytes of the database and vault file entries only, measured
     * against an estimated total; the key, settings and meta entries are not reported.
     */
    suspend fun create(uri: Uri, password: CharArray, onProgress: (done: Long, total: Long) -> Unit): BackupResult =
        withContext(Dispatchers.IO) {
            // Сессия удерживается в фоне, пока создаётся копия; копия ключа стирается в finally.
            app.session.retainBackground()
            val dek = app.session.copyDek()
            try {
                // create and restore take the same lock, so the catalog, the file set and the
                // database file cannot change while the copy is written.
                app.dbHolder.mutationLock.withLock {
                    val db = app.dbHolder.get()
                    // Полный каталог (живые записи + корзина): в копию попадают только
                    // файлы, на которые ссылаются записи.
                    val dao = db.dao()
                    val catalog = dao.allVideos()
                    val videoCount = catalog.count { !it.isPhoto }
                    val photoCount = catalog.count { it.isPhoto }
                    // With Long.MAX_VALUE as the cutoff, every trashed record qualifies, so
                    // trashed files are included alongside live ones.
                    val trash = dao.trashOlderThan(Long.MAX_VALUE)
                    // Records may share a thumbnail, so ids are deduplicated so each file is
                    // written once; sorting fixes the entry order across runs. A missing thumbnail
                    // is left out, as the validator tolerates it.
                    val ids = (catalog + trash).flatMap { listOfNotNull(it.id, it.thumbId?.takeIf(app.vault::exists)) }
                        .distinct().sorted()
                    // Переносим WAL в основной файл базы перед копированием; занятая база — ошибка.
                    db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { c ->
                        if (!c.moveToFirst() || c.getInt(0) != 0) {
                            throw IOException("База занята. Повтори создание копии")
                        }
                    }
                    val dbFile = dbFile()
                    // Example: vault files of 1000 and 500 bytes plus a 4096-byte database give a
                    // total of 5660, counting the fixed 64.
                    val total = ids.sumOf { app.vault.file(it).length() } +
                        (if (dbFile.exists()) dbFile.length() else 0L) + 64
                    var done = 0L
                    // "wt": an existing longer file is cut, or its tail would make the copy unreadable.
                    val output = app.contentResolver.openOutputStream(uri, "wt")
                        ?: throw IOException("Не удалось открыть файл для записи")
                    // The catch covers write errors and coroutine cancellation alike, so any
                    // interruption removes the output.
                    try {
                        output.buffered(262_144).use { out ->
                            val writer = BackupFormat.Writer(out, password)
                            // Entries are written in a fixed order: key, settings, meta, database,
                            // then vault files by sorted id.
                            writer.entry("dek", dek)
                            writer.entry("settings", app.settings.exportPortable())
                            val meta = JSONObject().put("videos", videoCount).put("photos", photoCount).toString()
                            writer.entry("meta", meta.toByteArray(Charsets.UTF_8))
                            // A missing database file yields an archive with no "db" entry;
                            // restore then treats the candidate database as null.
                            if (dbFile.exists()) dbFile.inputStream().use { input ->
                                writer.entry("db", dbFile.length(), input) { delta ->
                                    done += delta; onProgress(done, total)
                                }
                            }
                            for (id in ids) {
                                val file = app.vault.file(id)
                                file.inputStream().use { input ->
                                    writer.entry("f/$id", file.length(), input) { delta ->
                                        done += delta; onProgress(done, total)
                                    }
                                }
                            }
                            // finish runs inside use, before the buffered stream is flushed and
                            // closed, so whatever it writes reaches the file.
                            writer.finish()
                        }
                    } catch (e: Throwable) {
                        // Недописанную копию удаляем, чтобы она не выглядела готовой.
                        runCatching { app.contentResolver.delete(uri, null, null) }
                        // A failure while deleting is swallowed so the original error is the one
                        // rethrown.
                        throw e
                    }
                    // The file count includes distinct thumbnail ids, not only records.
                    BackupResult(ids.size, done, videoCount, photoCount)
                }
            } finally {
                // The finally block runs on success, failure and cancellation, so the key bytes
                // are cleared and background retention is released in every case.
                dek.fill(0)
                app.session.releaseBackground()
                app.dbHolder.closeIfLocked()
            }
        }

    /** Потоковая проверка копии: читает все записи, ничего не распаковывая и не меняя библиотеку. */
    suspend fun verify(
        uri: Uri,
        password: CharArray,
        onProgress: (Long) -> Unit = {},
    ): BackupResult = withContext(Dispatchers.IO) {
        val input = app.contentResolver.openInputStream(uri)
            ?: throw IOException("Не удалось открыть файл")
        var entries = 0
        var bytes = 0L
        var declaredVideos: Int? = null
        var declaredPhotos: Int? = null
        // The validator sees every entry in archive order; its finish call runs after the last
        // entry so whole-archive checks happen once.
        val validator = BackupEntries()
        input.buffered(262_144).use { source ->
            val reader = BackupFormat.Reader(source, password)
            val buffer = ByteArray(65_536)
            while (true) {
                // Cancellation is checked once per entry here and once per 64 KiB chunk in the
                // inner loop.
                currentCoroutineContext().ensureActive()
                val entry = reader.next() ?: break
                validator.accept(entry)
                // Only "f/" entries are counted, so key, settings, meta and database entries do
                // not add to the file count.
                if (entry.name.startsWith("f/")) entries++
                if (entry.name == "meta") {
                    // The meta read is bounded by META_LIMIT; unparsable meta leaves both counts
                    // null rather than failing the check.
                    val meta = runCatching { JSONObject(String(reader.readAll(BackupEntries.META_LIMIT), Charsets.UTF_8)) }.getOrNull()
                    // An absent or negative count becomes null, so the result reports no declared
                    // value.
                    declaredVideos = meta?.optInt("videos", -1)?.takeIf { it >= 0 }
                    declaredPhotos = meta?.optInt("photos", -1)?.takeIf { it >= 0 }
                } else while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = reader.read(buffer, 0, 65_536)
                    if (read < 0) break
                    bytes += read
                    onProgress(bytes)
                }
            }
        }
        validator.finish()
        BackupResult(entries, bytes, declaredVideos, declaredPhotos)
    }

    /** Размер архива, свободное место и требуемый объём для полной проверки. */
    suspend fun fullCheckEstimate(uri: Uri): BackupCheckEstimate = withContext(Dispatchers.IO) {
        // For file URIs the length comes from the file itself; otherwise from the provider's SIZE
        // column, yielding null when the row is missing, null, negative or the query throws.
        val archive = if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path?.let(::File)?.length()
        else runCatching {
            app.contentResolver.query(
                uri, arrayOf(OpenableColumns.SIZE), null, null, null,
            )?.use { cursor ->
                cursor.takeIf { it.moveToFirst() && !it.isNull(0) }?.getLong(0)?.takeIf { it >= 0L }
            }
        }.getOrNull()
        BackupCheckEstimate(
            archiveBytes = archive,
            freeBytes = app.noBackupFilesDir.usableSpace,
            minimumBytes = BackupRehearsal.minimumBytes(archive),
        )
    }

    suspend fun fullVerify(
        uri: Uri,
        password: CharArray,
        onProgress: (BackupCheckProgress) -> Unit = {},
    ): BackupResult = withContext(Dispatchers.IO) {
        val estimate = fullCheckEstimate(uri)
        // The input stream is supplied as a lambda, so the rehearsal decides when to open it.
        BackupRehearsal(BackupLibraryValidator.forContext(app))
            .run(File(app.noBackupFilesDir, "backup-checks"), {
                app.contentResolver.openInputStream(uri) ?: throw IOException("Не удалось открыть файл")
            }, password, estimate.archiveBytes, onProgress)
    }

    suspend fun restore(
        uri: Uri,
        password: CharArray,
        onProgress: (Long) -> Unit = {},
    ): BackupResult = withContext(Dispatchers.IO) {
        // Всё восстановление идёт под mutation-lock базы.
        app.dbHolder.mutationLock.withLock {
            val temp = File(app.filesDir, "restore_tmp")
            // Leftovers from an earlier interrupted restore are removed before unpacking.
            temp.deleteRecursively()
            var opened: BackupCandidate? = null
            // Set only after beginRestore, so endRestore in finally is paired with it and never
            // runs alone.
            var restorePublished = false
            try {
                val input = app.contentResolver.openInputStream(uri)
                    ?: throw IOException("Не удалось открыть файл")
                var bytes = 0L
                val candidate = input.use { source ->
                    BackupCandidateReader.read(source, password, temp) { delta ->
                        bytes = Math.addExact(bytes, delta)
                        onProgress(bytes)
                    }.also { opened = it }
                }
                val vaultTmp = candidate.vault
                val hasDb = candidate.database != null
                val dek = candidate.dek
                val settings = candidate.settings

                // Проверяем распакованную базу и файлы, пока живая библиотека не тронута.
                BackupLibraryValidator.forContext(app).validate(
                    if (hasDb) File(temp, "belnevex.db") else null, vaultTmp, dek,
                )

                // This is the last cancellation point; after it the live session and files are
                // changed.
                currentCoroutineContext().ensureActive()
                app.sharing.stop()
                app.session.beginRestore()
                restorePublished = true

                RestoreCommit.run(
                    lockUi = {
                        app.session.lock()
                        app.browser.dropParked()
                        app.browser.forgetTabs()
                    },
                    replace = {
                        // База закрывается до замены её файлов.
                        app.dbHolder.close()
                        val vaultDir = File(app.filesDir, "vault")
                        val db = dbFile()
                        val walSuffixes = listOf("-wal", "-shm", "-journal")
                        val onDisk = walSuffixes.associateWith { File(db.path + it) }
                        val commit = RestoreRecovery.transaction(app)
                        try {
                            // The vault, the database and then the key are replaced in this order
                            // inside one transaction, so a failure at any step can be rolled back
                            // together.
                            commit.replace(vaultDir, vaultTmp)
                            db.parentFile?.mkdirs()
                            commit.replace(db, if (hasDb) File(temp, "belnevex.db") else null)
                            // Each sidecar is passed with no source, the same form used for the
                            // database when the backup has none.
                            onDisk.values.forEach { commit.replace(it) }
                            // Ключ из копии заворачивается ключом устройства и подменяет текущий.
                            val dekTmp = File(temp, "dek.bin").apply { writeBytes(app.keys.wrap(dek)) }
                            commit.replace(File(app.noBackupFilesDir, "dek.bin"), dekTmp)
                            commit.finish()
                        } catch (error: Throwable) {
                            // If rollback leaves recovery still pending, the failure is recorded
                            // for storage recovery before the original error is rethrown.
                            commit.rollback(error)
                            // Откат не завершился — фиксируем сбой восстановления хранилища.
                            if (RestoreRecovery.pending(app)) app.recordStorageRecoveryFailure(error)
                            throw error
                        }
                        settings?.let { runCatching { app.settings.importPortable(it) } }
                        candidate.result
                    },
                )
            } finally {
                // Cleanup runs whether the restore succeeded or not: the candidate is closed, the
                // restore state is ended if begun, and the temp directory is deleted.
                opened?.close()
                if (restorePublished) app.session.endRestore()
                runCatching { temp.deleteRecursively() }
            }
        }
    }

}
