package app.belnevex.vault.remote

import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.BestLogic
import app.belnevex.vault.library.Segment
import java.util.Random
import kotlinx.coroutines.flow.first

/**
 * Null means no stored video matched the given sha.
 */
internal suspend fun findDuplicate(dao: LibraryDao, sha: String): VideoEntity? =
    dao.bySha(sha)

/**
 * Every video row outside the trash: the server answers 404 for trashed ones, so a plan leaves them out.
 */
internal suspend fun loadAllVideos(dao: LibraryDao): List<VideoEntity> =
    dao.allVideos().filter { it.deletedAt == null }

/**
 * Returns collections in DAO order; no sorting is applied here.
 */
internal suspend fun loadCollections(dao: LibraryDao): List<CollectionEntity> =
    dao.allCollections()

internal suspend fun loadSegments(dao: LibraryDao, rnd: Random): List<Segment> {
    val heatRows = dao.allHeat()
    val all = loadAllVideos(dao)
    // Heat rows and the videos outside the trash come from two separate queries.
    return BestLogic.build(heatRows, all, rnd = rnd)
}

internal suspend fun loadSmartSegments(
    vids: List<VideoEntity>,
    dao: LibraryDao,
    sec: Int,
    cnt: Int,
    rnd: Random,
): List<Segment> {
    val heatRows = dao.allHeat()
    val moments = dao.allMoments()
    // sec * 1000L widens to Long before multiplying, so 30 becomes 30000 without Int overflow.
    return BestLogic.smart(vids, heatRows, moments, sec * 1000L, cnt, rnd)
}

/**
 * Takes only the first emitted list; later tag updates are not seen.
 */
internal suspend fun loadTags(dao: LibraryDao): List<TagEntity> =
    dao.tags().first()

/**
 * Returns every video row from the DAO, unfiltered and unsorted.
 */
private suspend fun loadVideos(dao: LibraryDao): List<VideoEntity> =
    dao.allVideos()
