/*
 * Room data-access interface for the video library: list queries return Flows that re-emit when
 * their tables change, and the single reads and writes are suspend calls. Videos are trashed by
 * setting deletedAt and removed for good with delete. Tags, moments, watch days and heat buckets
 * sit in their own tables keyed by videoId, with no foreign keys declared, so callers must clear
 * or move those rows themselves. The two counter tables are updated with an ensure-then-add pair
 * of calls.
 */
package app.belnevex.vault.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {

    // ---- Library ----
    @Query("SELECT * FROM videos WHERE deletedAt IS NULL ORDER BY favorite DESC, lastPlayedAt IS NULL, lastPlayedAt DESC, addedAt DESC")
    fun videos(): Flow<List<VideoEntity>>

    /**
     * Newest trashed first; active rows (deletedAt NULL) are excluded.
     */
    @Query("SELECT * FROM videos WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun trash(): Flow<List<VideoEntity>>

    /**
     * An empty list yields an empty result, unknown ids are simply absent, and the row order need
     * not follow ids.
     */
    @Query("SELECT * FROM videos WHERE id IN (:ids)")
    suspend fun byIds(ids: List<String>): List<VideoEntity>

    /**
     * No deletedAt filter, so a trashed copy can match too; LIMIT 1 picks an arbitrary row if
     * several share the hash.
     */
    @Query("SELECT * FROM videos WHERE sha256 = :sha LIMIT 1")
    suspend fun bySha(sha: String): VideoEntity?

    @Query("SELECT * FROM videos")
    suspend fun allVideos(): List<VideoEntity>

    /**
     * Includes trashed videos, unlike the count computed in collections().
     */
    @Query("SELECT id FROM videos WHERE collectionId = :id")
    suspend fun idsInCollection(id: Long): List<String>

    /**
     * REPLACE deletes any row with the same id and writes v whole, so every column takes v's
     * value, defaults included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(v: VideoEntity)
    /**
     * Pairs already present (same videoId and tag) are skipped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun addTags(tags: List<TagEntity>)

    /**
     * Stamping lastPlayedAt also moves the video up in the order used by videos().
     */
    @Query("UPDATE videos SET positionMs = :pos, lastPlayedAt = :now WHERE id = :id")
    suspend fun savePosition(id: String, pos: Long, now: Long)

    @Query("UPDATE videos SET favorite = :fav WHERE id IN (:ids)")
    suspend fun setFavorite(ids: List<String>, fav: Boolean)

    @Query("UPDATE videos SET title = :title WHERE id = :id")
    suspend fun rename(id: String, title: String)

    @Query("UPDATE videos SET collectionId = :cid WHERE id IN (:ids)")
    suspend fun setCollection(ids: List<String>, cid: Long?)

    /**
     * A non-null t moves the rows to trash; null restores them.
     */
    @Query("UPDATE videos SET deletedAt = :t WHERE id IN (:ids)")
    suspend fun setDeleted(ids: List<String>, t: Long?)

    /**
     * Overwrites the user-facing fields of an existing row; nothing happens if id is absent.
     */
    @Query("""UPDATE videos SET title = :title, favorite = :fav, collectionId = :cid,
              positionMs = :pos, lastPlayedAt = :lp, addedAt = :added WHERE id = :id""")
    suspend fun restoreMeta(id: String, title: String, fav: Boolean, cid: Long?, pos: Long, lp: Long, added: Long)

    /**
     * Only the videos rows go; the other per-video tables keep their rows.
     */
    @Query("DELETE FROM videos WHERE id IN (:ids)")
    suspend fun delete(ids: List<String>)

    /** Items trashed before [before]. */
    @Query("SELECT * FROM videos WHERE deletedAt IS NOT NULL AND deletedAt < :before")
    suspend fun trashOlderThan(before: Long): List<VideoEntity>

    // ---- Tags ----
    @Query("SELECT * FROM video_tags ORDER BY tag ASC")
    fun tags(): Flow<List<TagEntity>>

    @Query("DELETE FROM video_tags WHERE videoId = :id")
    suspend fun clearTags(id: String)

    // ---- Bookmarks ----
    @Query("SELECT * FROM bookmarks ORDER BY addedAt DESC")
    fun bookmarks(): Flow<List<BookmarkEntity>>

    @Insert suspend fun insertBookmark(b: BookmarkEntity): Long
    @Update suspend fun updateBookmark(b: BookmarkEntity)
    @Query("DELETE FROM bookmarks WHERE id = :id") suspend fun deleteBookmark(id: Long)

    // ---- Moments (in-video markers) ----
    @Query("SELECT * FROM video_moments WHERE videoId = :videoId ORDER BY positionMs ASC")
    fun moments(videoId: String): Flow<List<MomentEntity>>

    @Query("SELECT * FROM video_moments")
    suspend fun allMoments(): List<MomentEntity>

    @Insert suspend fun insertMoment(m: MomentEntity): Long
    @Query("DELETE FROM video_moments WHERE id = :id") suspend fun deleteMoment(id: Long)
    /** Drop the markers of the given videos. */
    @Query("DELETE FROM video_moments WHERE videoId IN (:ids)")
    suspend fun deleteMomentsFor(ids: List<String>)
    @Query("UPDATE OR REPLACE video_moments SET videoId = :newId WHERE videoId = :oldId")
    suspend fun moveMoments(oldId: String, newId: String)

    // ---- Collections ----
    @Query("SELECT c.id, c.name, (SELECT COUNT(*) FROM videos v WHERE v.collectionId = c.id AND v.deletedAt IS NULL) AS count FROM collections c ORDER BY c.name COLLATE NOCASE")
    fun collections(): Flow<List<CollectionEntity>>

    /**
     * Returns false for an id with no row.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM collections WHERE id = :id)")
    suspend fun collectionExists(id: Long): Boolean

    @Insert suspend fun insertCollection(c: CollectionEntity): Long
    /**
     * Videos keep this collectionId until clearCollection runs.
     */
    @Query("DELETE FROM collections WHERE id = :id") suspend fun deleteCollection(id: Long)

    /**
     * Exact name match; null when nothing matches.
     */
    @Query("SELECT id FROM collections WHERE name = :name LIMIT 1")
    suspend fun collectionIdByName(name: String): Long?

    @Query("SELECT * FROM collections")
    suspend fun allCollections(): List<CollectionEntity>

    /** Return this collection's videos to the root (NULL). */
    @Query("UPDATE videos SET collectionId = NULL WHERE collectionId = :id")
    suspend fun clearCollection(id: Long)

    // ---- Analytics ----

    /**
     * Watch time accumulates: ensure the day's row exists, then add the
     * delta to its one column with [addWatch].
     */
    @Query("INSERT OR IGNORE INTO video_watch_stats (day, videoId, ms) VALUES (:day, :videoId, 0)")
    suspend fun ensureWatch(day: String, videoId: String)

    /**
     * Touches no row unless ensureWatch ran first for the same day and video. Example:
     * ensureWatch, then addWatch with 1500 twice, gives ms = 3000.
     */
    @Query("UPDATE video_watch_stats SET ms = ms + :delta WHERE day = :day AND videoId = :videoId")
    suspend fun addWatch(day: String, videoId: String, delta: Long)

    @Query("SELECT day, videoId, ms FROM video_watch_stats")
    fun watchDays(): Flow<List<WatchDay>>

    /**
     * Creates a zero bucket so addHeat has a row to add to.
     */
    @Query("INSERT OR IGNORE INTO video_heat (videoId, bucket, ms) VALUES (:videoId, :bucket, 0)")
    suspend fun ensureHeat(videoId: String, bucket: Int)

    /**
     * Like addWatch, this adds nothing if ensureHeat was not called first.
     */
    @Query("UPDATE video_heat SET ms = ms + :delta WHERE videoId = :videoId AND bucket = :bucket")
    suspend fun addHeat(videoId: String, bucket: Int, delta: Long)

    @Query("SELECT videoId, bucket, ms FROM video_heat")
    suspend fun allHeat(): List<HeatBucket>

    @Query("UPDATE video_watch_stats SET videoId = :newId WHERE videoId = :oldId")
    suspend fun moveWatch(oldId: String, newId: String)

    /**
     * Buckets that newId already has are skipped and stay under oldId, so their time is not added
     * to newId.
     */
    @Query("UPDATE OR IGNORE video_heat SET videoId = :newId WHERE videoId = :oldId")
    suspend fun moveHeat(oldId: String, newId: String)

    /** Drop the given videos' stats. */
    @Query("DELETE FROM video_watch_stats WHERE videoId IN (:ids)")
    suspend fun deleteWatchFor(ids: List<String>)

    /**
     * Pairs with deleteWatchFor when a video's stats are dropped.
     */
    @Query("DELETE FROM video_heat WHERE videoId IN (:ids)")
    suspend fun deleteHeatFor(ids: List<String>)

    // ---- Folder merge ----
    /** Move a video's tags to [newId], dropping any that [newId] already has. */
    @Query("UPDATE OR IGNORE video_tags SET videoId = :newId WHERE videoId = :oldId")
    suspend fun moveTags(oldId: String, newId: String)

}
