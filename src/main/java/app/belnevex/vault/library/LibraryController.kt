package app.belnevex.vault.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.room.withTransaction

import app.belnevex.vault.App
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.db.MomentEntity
import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity

import java.util.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.withLock

/** Текущее состояние библиотеки + все операции над ней. */
class LibraryController(internal val app: App, scope: CoroutineScope) {
    internal val dao get() = app.dbHolder.get().dao()

    // --- query state ---
    /** Поисковый запрос. */
    val query = MutableStateFlow("")
    val sort = MutableStateFlow(SortKey.ADDED)
    val ascending = MutableStateFlow(false)
    val filter = MutableStateFlow(Filter())
    val message = MutableStateFlow<String?>(null)

    var scrollKey: Any? = null

    // --- raw data ---
    val rawVideos = dao.videos()
        .catch {
            emit(emptyList())
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Недосмотренные видео для продолжения просмотра. */
    val continueList = rawVideos.map { list -> LibraryLogic.continueList(list) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    val trash = dao.trash()
        .catch { emit(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val tags = dao.tags()
        .catch { emit(emptyList()) }

    /** Все видео и все метки одним потоком. */
    private val data = combine(rawVideos, tags) { videos, tagRows -> videos to tagRows }
        .stateIn(scope, SharingStarted.Eagerly, emptyList<VideoEntity>() to emptyList<TagEntity>())

    /** Строки LibraryLogic.videoItems считаются на Default, не на UI. */
    val unfilteredItems = data.map { (videos, tagRows) ->
        withContext(Dispatchers.Default) { LibraryLogic.videoItems(videos, tagRows, "", SortKey.ADDED, false, Filter()) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Поиск и сортировка пересчитываются при каждом изменении запроса. */
    val items = combine(data, query, sort, ascending, filter) { (videos, tagRows), q, s, asc, f ->
        withContext(Dispatchers.Default) { LibraryLogic.videoItems(videos, tagRows, q, s, asc, f) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    val collections = dao.collections()
        .catch { emit(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val bookmarks = dao.bookmarks()
        .catch { emit(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val watchDays = dao.watchDays()
        .catch { emit(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Положение списка и сетки хранится здесь, а не на экране. */
    val listState = LazyListState()
    val gridState = LazyGridState()

    suspend fun addWatch(videoId: String, deltaMs: Long) {
        // Adds to today's row under the mutation lock; errors are dropped, the aggregate is best-effort.
        withContext(Dispatchers.IO) { addWatchWithLock(deltaMs, this@LibraryController, videoId) }
    }
    suspend fun saveBookmark(bookmark: BookmarkEntity) = mutate { saveBookmark(this, bookmark) }
    suspend fun deleteBookmark(id: Long) = mutate { dao.deleteBookmark(id) }

    /** Выполняет мутацию на IO под общим замком БД; ошибку показывает в message. */
    private suspend fun mutate(block: suspend () -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                app.dbHolder.mutationLock.withLock { block() }
            } catch (e: Exception) {
                message.value = "Ошибка: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    // --- mutations ---
    suspend fun renameMany(pairs: List<Pair<String, String>>) = mutate { renameMany(this, pairs) }
    suspend fun rename(id: String, title: String) = mutate { renameEntry(this, id, title) }
    suspend fun setTags(id: String, tags: List<String>) = mutate {
        app.dbHolder.get().withTransaction {
            dao.clearTags(id)
            // clearTags always runs, so an empty list clears all tags of the video.
            if (tags.isNotEmpty()) dao.addTags(tags.map { TagEntity(id, it) })
        }
    }
    suspend fun addTags(ids: Collection<String>, tags: List<String>) = mutate {
        // Every id gets every tag: 2 ids × 3 tags give 6 rows.
        dao.addTags(ids.flatMap { id -> tags.map { TagEntity(id, it) } })
    }
    suspend fun setFavorite(ids: Collection<String>, fav: Boolean) = mutate { setFavorites(this, ids, fav) }
    suspend fun moveTo(ids: Collection<String>, collectionId: Long?) = mutate { moveInChunks(ids, collectionId) }
    suspend fun createCollection(name: String): Long? {
        var id: Long? = null
        val cleanName = name.trim().replaceFirstChar { it.uppercase() }
        // If mutate catches an error, id stays null, so null means the collection was not created.
        // The name is trimmed and its first letter uppercased, so "  trips " becomes "Trips".
        mutate { id = dao.insertCollection(CollectionEntity(name = cleanName)) }
        return id
    }
    suspend fun deleteCollection(id: Long) = mutate {
        app.dbHolder.get().withTransaction { clearAndDeleteCollection(this, id) }
        // This filter reset is reached only if the transaction did not throw, so a failed delete
        // keeps the current filter.
        if (filter.value.collectionId == id) filter.value = Filter()
    }
    suspend fun deleteCollectionWithVideos(id: Long) = mutate {
        // видео уходят в корзину, а не удаляются сразу
        app.dbHolder.get().withTransaction { trashCollectionWithVideos(id) }
        if (filter.value.collectionId == id) filter.value = Filter()
    }

    /** Корзина: мягкое удаление, восстановление, окончательное удаление. */
    suspend fun delete(ids: Collection<String>) = mutate { markIdsDeleted(ids, this) }
    suspend fun restore(ids: Collection<String>) = mutate { restoreEntries(this, ids) }
    suspend fun purge(ids: Collection<String>) = mutate { purgeWithFiles(ids) }
    /**
     * Uses the current trash snapshot, so entries not yet emitted by the flow are not purged.
     */
    suspend fun emptyTrash() = purge(trash.value.map { it.id })
    /** Окончательно удаляет из корзины записи старше 30 дней. */
    suspend fun purgeExpired() {
        val expired = withContext(Dispatchers.IO) {
            // 30L * 86_400_000L = 2_592_000_000 ms, which is more than Int.MAX_VALUE, so Long
            // literals are needed. A failed read gives an empty list.
            runCatching { dao.trashOlderThan(System.currentTimeMillis() - 30L * 86_400_000L) }
                .getOrElse { emptyList() }
        }
        // Nothing is purged when no entry has expired or the read failed.
        if (expired.isEmpty()) return
        purge(expired.map { it.id })
    }

    /** Добавляет тепловые значения по отрезкам видео. */
    suspend fun addHeat(videoId: String, buckets: Map<Int, Long>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Errors come back in the Result and are not shown in message.
            app.dbHolder.mutationLock.withLock {
                buckets.forEach { (b, s) ->
                    if (s > 0) {
                        dao.ensureHeat(videoId, b)
                        dao.addHeat(videoId, b, s)
                    }
                }
            }
        }
    }
    /** Собирает лучшие сегменты на основе тепловых меток. */
    suspend fun bestPlan(): List<Segment> = withContext(Dispatchers.IO) {
        runCatching {
            val heat = dao.allHeat()
            val videos = dao.allVideos()
            // A new Random on each call, so repeated plans can differ.
            BestLogic.build(heat, videos, rnd = Random())
        }.getOrElse { emptyList() }
    }

    /** Выводит умный микс коллекции/всего видео. */
    suspend fun smartPlan(ids: Collection<String>?, segSec: Int, count: Int): List<Segment> =
        withContext(Dispatchers.IO) {
        runCatching {
            // ids == null means the whole library; an empty collection gives no videos. segSec is
            // in seconds: 5 becomes 5000 ms.
            val vids = dao.allVideos().let { all -> if (ids != null) all.filter { it.id in ids } else all }
            val heat = dao.allHeat(); val moms = dao.allMoments()
            BestLogic.smart(vids, heat, moms, segSec * 1000L, count, Random())
        }.getOrElse { emptyList() }
    }

    // --- moments ---
    fun moments(videoId: String) = dao.moments(videoId)
    suspend fun addMoment(videoId: String, positionMs: Long, label: String) = mutate {
        dao.insertMoment(MomentEntity(videoId = videoId, positionMs = positionMs, label = label, createdAt = System.currentTimeMillis()))
    }
    suspend fun deleteMoment(id: Long) = mutate { dao.deleteMoment(id) }

    // --- дубликаты ---
    suspend fun duplicateGroups(): List<List<VideoEntity>> = withContext(Dispatchers.IO) {
        try {
            LibraryLogic.duplicateGroups(dao.allVideos())
        } catch (e: Exception) {
            emptyList()
        }
    }
    /**
     * The first video of each group is kept and the rest go to the trash: for [a, b, c], b and c
     * are deleted. Single-item groups add nothing.
     */
    suspend fun deleteDuplicates(groups: List<List<VideoEntity>>) = delete(groups.flatMap { g -> g.drop(1).map { it.id } })

    /** Видео для воспроизведения: не в корзине, не фото и файл есть в хранилище. */
    suspend fun videoForPlayback(id: String): VideoEntity? = withContext(Dispatchers.IO) {
        // Returns null when the row is missing, in the trash, a photo, or its file is absent from
        // the vault.
        dao.byIds(listOf(id)).firstOrNull()?.takeIf { it.deletedAt == null && !it.isPhoto && app.vault.exists(it.id) }
    }
    suspend fun videosForExport(ids: Collection<String>): List<VideoEntity> = selectForExport(ids)
    /** Сохраняет позицию воспроизведения. */
    suspend fun savePosition(id: String, pos: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            app.dbHolder.mutationLock.withLock { dao.savePosition(id, pos, System.currentTimeMillis()) }
        }
    }

    /**
     * Синхронно записывает просмотр, тепловые отметки и позицию одной транзакцией.
     * Возвращает false, если замок занят или запись не удалась.
     */
    fun flushBeforeLock(videoId: String, watchedMs: Long, heat: Map<Int, Long>, positionMs: Long?): Boolean {
        // tryLock does not wait: if any mutation holds the lock, nothing is written and false is
        // returned at once. The early return sits before try, so finally only unlocks a lock this
        // call took.
        if (!app.dbHolder.mutationLock.tryLock()) return false
        return try {
            // runBlocking blocks the calling thread until the transaction ends, so the call works
            // where suspending is not possible.
            runBlocking(Dispatchers.IO) {
                val db = app.dbHolder.get()
                // All three writes go through this one db instance in a single transaction, so
                // they are stored together or not at all.
                db.withTransaction { writePlaybackState(db, watchedMs, videoId, heat, positionMs) }
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            // Unlocking in finally frees the lock even when the transaction throws.
            app.dbHolder.mutationLock.unlock()
        }
    }
}
