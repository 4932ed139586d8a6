/*
 * Checks every video row listed as active or trashed: its encrypted file must exist and match the
 * recorded byte length, and in deep mode must also decrypt to the end. The scan runs on the IO
 * dispatcher under the database mutation lock with its own key copy. It reports progress per item
 * and gathers one text line per faulty video into an IntegrityReport.
 */
package app.belnevex.vault.library

import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.store.Vault
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Проверка целостности библиотеки — и активной, и корзины. Быстрый режим:
 * наличие файла + точный размер. Глубокий — дополнительно полностью расшифровывает файл;
 * расшифрованное никуда не пишется, только читается.
 */
class IntegrityChecker(private val app: App) {

    suspend fun run(deep: Boolean, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): IntegrityReport =
        withContext(Dispatchers.IO) {
            // Paired with releaseBackground in finally, so every exit path, including a throw,
            // undoes it.
            app.session.retainBackground()
            // Stays null if copyDek throws, so finally wipes only a copy that was actually made.
            var ownedDek: ByteArray? = null
            try {
                // Отдельная копия DEK на весь обход; затирается в finally.
                val dek = app.session.copyDek().also { ownedDek = it }
                val vault = Vault(app.vault.dir) { dek }

                // Holding the lock for the whole scan makes code that mutates under the same lock
                // wait until the report is built.
                app.dbHolder.mutationLock.withLock {
                    val dao = app.dbHolder.get().dao()
                    // trashOlderThan(Long.MAX_VALUE) — все видео, уже помещённые в корзину.
                    // allVideos() lists trashed rows as well, so each row is checked once.
                    val videos = (dao.allVideos() + dao.trashOlderThan(Long.MAX_VALUE)).distinctBy { it.id }
                    val problems = mutableListOf<String>()
                    val buf = ByteArray(256 * 1024)
                    videos.forEachIndexed { i, v ->
                        coroutineContext.ensureActive()
                        // Reports the index before checking the item, so done counts finished
                        // items; for 3 videos the calls are (0,3), (1,3), (2,3), then (3,3).
                        onProgress(i, videos.size)
                        if (!vault.exists(v.id)) {
                            problems += "${v.title}: файл потерян"
                        } else {
                            try {
                                vault.openReader(v.id).use { reader ->
                                    if (reader.length != v.sizeBytes) {
                                        problems += "${v.title}: размер не совпадает"
                                        // Skips deep decryption for a file whose size already
                                        // failed, so each video adds at most one problem line.
                                        return@use
                                    }
                                    if (deep) {
                                        // Reads chunks into the shared buffer until read returns
                                        // -1, checking cancellation before each chunk so a long
                                        // file can be interrupted.
                                        EncryptedInputStream(reader).use { do { coroutineContext.ensureActive() } while (it.read(buf) >= 0) }
                                    }
                                }
                            } catch (e: CancellationException) {
                                // Rethrown so cancellation ends the scan instead of being recorded
                                // as a damaged file.
                                throw e
                            } catch (e: Exception) {
                                problems += "${v.title}: ${e.message ?: "файл повреждён"}"
                            }
                        }
                    }
                    onProgress(videos.size, videos.size)
                    IntegrityReport(videos.size, problems)
                }
            } finally {
                // Zeroes the copied key whether the scan succeeds, fails or is cancelled.
                ownedDek?.fill(0)
                app.session.releaseBackground()
                app.dbHolder.closeIfLocked()
            }
        }
}
