/*
 * Tests LibraryController as App.library publishes it after a real unlock: its rebuild at the next
 * unlock, search, sort and filters of items, continue-watching, folders, trash with restore, purge
 * and 30-day expiry, duplicate groups, watch statistics and the integrity check. stored() puts
 * real content in the vault and a matching row in the DAO, and each check waits on the
 * controller's flows with await, since they update asynchronously.
 */
package app.belnevex.vault.library

import app.belnevex.vault.App
import app.belnevex.vault.db.TagEntity
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.testApp
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library as the app opens it: App.library after a real unlock. */
fun unlockedLibrary(app: App): LibraryController = runBlocking {
    app.session.unlock()
    // Waits up to 10 s for the first non-null controller.
    withTimeout(10_000) { app.library.filterNotNull().first() }
}

/** Waits until the flow shows what the test expects. */
fun <T> Flow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(check) } }

@RunWith(RobolectricTestRunner::class)
class LibraryControllerTest {
    private val app = testApp()
    private val ctl = unlockedLibrary(app)
    /**
     * A getter, so each use asks dbHolder for the current database again.
     */
    private val dao get() = app.dbHolder.get().dao()
    private val day = 86_400_000L

    /** An entry whose content is really in the vault. */
    private fun stored(title: String, name: String = "$title.mp4", sha: String = title, addedAt: Long = 1,
                       fav: Boolean = false, collectionId: Long? = null): VideoEntity = runBlocking {
        // The vault content is the title's bytes; every entry claims 60,000 ms of duration.
        val f = app.vault.importFrom(title.toByteArray().inputStream())
        VideoEntity(f.id, title, name, 60_000, f.plainSize, addedAt, favorite = fav,
            collectionId = collectionId, sha256 = sha).also { dao.insert(it) }
    }

    private fun titles(items: List<VideoItem>) = items.map { it.video.title }

    @Test
    fun libraryIsMadeAgainAtTheNextUnlock() = runBlocking<Unit> {
        app.session.lock()
        app.library.await { it == null }
        app.session.unlock()
        val again = app.library.await { it != null }!!
        // Lock and unlock yield a new controller instance, and it sees rows added afterwards.
        assertTrue(again !== ctl)
        stored("after")
        assertEquals(listOf("after"), titles(again.items.await { it.isNotEmpty() }))
    }

    @Test
    fun searchSortAndFilterOfTheList() = runBlocking<Unit> {
        val beach = stored("Beach", addedAt = 1, fav = true)
        stored("attic", addedAt = 2, collectionId = 7)
        stored("Cat", name = "cat.JPG", addedAt = 3)
        dao.addTags(listOf(TagEntity(beach.id, "trip")))
        ctl.items.await { it.size == 3 }

        ctl.query.value = "TRIP"
        // "TRIP" matches the tag "trip" regardless of case; Beach has no other match.
        assertEquals(listOf("Beach"), titles(ctl.items.await { it.size == 1 }))
        ctl.query.value = ""
        ctl.sort.value = SortKey.TITLE
        ctl.ascending.value = true
        // "attic" first shows a case-insensitive title order; a plain code-point order would give
        // Beach, Cat, attic.
        assertEquals(listOf("attic", "Beach", "Cat"), titles(ctl.items.await { it.size == 3 && it[0].video.title == "attic" }))
        ctl.filter.value = Filter(media = GalleryFilter.PHOTO)
        // Only Cat's original name, cat.JPG, has an image extension; the titles have none.
        assertEquals(listOf("Cat"), titles(ctl.items.await { it.size == 1 }))
        ctl.filter.value = Filter(favoritesOnly = true)
        assertEquals(listOf("Beach"), titles(ctl.items.await { it.singleOrNull()?.video?.favorite == true }))
        ctl.filter.value = Filter(collectionId = 7)
        assertEquals(listOf("attic"), titles(ctl.items.await { it.singleOrNull()?.video?.collectionId == 7L }))

        // Deleting the folder that is the active filter shows the whole library again.
        ctl.deleteCollection(7)
        // Deleting collection 7 while it is the filter resets the filter to the default.
        assertEquals(Filter(), ctl.filter.value)
        assertNull(dao.byIds(listOf(beach.id)).single().collectionId)
    }

    @Test
    fun continueWatchingShowsStartedUnfinishedVideosOnly() = runBlocking<Unit> {
        val barely = stored("barely")
        val middle = stored("middle")
        val nearEnd = stored("nearEnd")
        stored("never")
        ctl.savePosition(barely.id, 3_000)
        ctl.savePosition(middle.id, 30_000)
        ctl.savePosition(nearEnd.id, 58_000)
        // With 60,000 ms per video: 3,000 (5%) is too early, 58,000 (about 97%) is near the end
        // and "never" was not started, so only 30,000 (50%) counts.
        assertEquals(listOf("middle"), ctl.continueList.await { it.isNotEmpty() }.map { it.title })
    }

    @Test
    fun folderNameTakenTwiceGivesErrorAndDeletingWithVideosTrashesThem() = runBlocking<Unit> {
        val id = ctl.createCollection("  trips ")
        assertNotNull(id)
        // "  trips " is trimmed and capitalised to "Trips"; asking for "trips" again returns null
        // and sets a message starting with the error prefix.
        assertEquals("Trips", ctl.collections.await { it.isNotEmpty() }.single().name)
        assertNull(ctl.createCollection("trips"))
        assertTrue(ctl.message.value!!.startsWith("Ошибка:"))

        val v = stored("clip")
        ctl.moveTo(listOf(v.id), id)
        assertEquals(id, dao.byIds(listOf(v.id)).single().collectionId)
        ctl.deleteCollectionWithVideos(id!!)
        val trashed = ctl.trash.await { it.isNotEmpty() }.single()
        assertEquals(v.id, trashed.id)
        // Deleting the folder with its videos sends them to trash with collectionId cleared and
        // removes the folder row.
        assertNull(trashed.collectionId)
        assertTrue(dao.allCollections().isEmpty())
    }

    @Test
    fun trashRestorePurgeAndExpiryAfter30Days() = runBlocking<Unit> {
        val kept = stored("kept")
        val gone = stored("gone")
        val thumb = app.vault.importFrom(byteArrayOf(1, 2).inputStream()).id
        // Ties a separate vault file to "gone" as its thumbnail, so purge must remove both files.
        dao.insert(dao.byIds(listOf(gone.id)).single().copy(thumbId = thumb))
        dao.addTags(listOf(TagEntity(gone.id, "x")))
        ctl.delete(listOf(kept.id, gone.id))
        assertEquals(2, ctl.trash.await { it.size == 2 }.size)
        assertTrue(ctl.items.await { it.isEmpty() }.isEmpty())

        ctl.restore(listOf(kept.id))
        assertEquals(listOf("kept"), titles(ctl.items.await { it.size == 1 }))
        ctl.purge(listOf(gone.id))
        assertTrue(dao.byIds(listOf(gone.id)).isEmpty())
        assertFalse(app.vault.exists(gone.id))
        assertFalse(app.vault.exists(thumb))
        assertTrue(ctl.trash.await { it.isEmpty() }.isEmpty())

        val old = stored("old")
        val recent = stored("recent")
        val now = System.currentTimeMillis()
        dao.setDeleted(listOf(old.id), now - 31 * day)
        dao.setDeleted(listOf(recent.id), now - 29 * day)
        ctl.purgeExpired()
        // Trashed 31 days ago is purged and 29 days ago is kept, with 1 day of the 30 left for the
        // recent one.
        assertEquals(listOf(recent.id), dao.trashOlderThan(Long.MAX_VALUE).map { it.id })
        assertFalse(app.vault.exists(old.id))
        assertTrue(app.vault.exists(recent.id))
        assertEquals(1, LibraryLogic.trashDaysLeft(now - 29 * day, now))
        // The purged entry's tag row is gone too.
        assertTrue(dao.tags().first().none { it.videoId == gone.id })
    }

    @Test
    fun duplicateGroupsKeepTheFirst() = runBlocking<Unit> {
        val first = stored("first", sha = "same", addedAt = 1)
        val second = stored("second", sha = "same", addedAt = 2)
        val third = stored("third", sha = "same", addedAt = 3)
        stored("other", sha = "other")
        val groups = ctl.duplicateGroups()
        // Three rows share one sha256 and form a single group ordered by addedAt; "other" has no
        // twin, so it forms no group.
        assertEquals(listOf(listOf(first.id, second.id, third.id)), groups.map { g -> g.map { it.id } })
        ctl.deleteDuplicates(groups)
        // Deleting duplicates keeps the first of each group and trashes the rest, after which no
        // groups remain.
        assertEquals(setOf(second.id, third.id), ctl.trash.await { it.size == 2 }.map { it.id }.toSet())
        assertEquals(setOf("first", "other"), titles(ctl.items.await { it.size == 2 }).toSet())
        assertTrue(ctl.duplicateGroups().isEmpty())
    }

    @Test
    fun statsOfADayFromWatchTime() = runBlocking<Unit> {
        val v = stored("watched")
        ctl.addWatch(v.id, 500)
        ctl.addWatch(v.id, 500)
        ctl.addWatch(v.id, 0)
        assertTrue(ctl.flushBeforeLock(v.id, 300, mapOf(2 to 400L), 12_000))
        // 500 + 500 + 0 from addWatch plus 300 from the flush make 1300 ms for the day.
        val rows = ctl.watchDays.await { r -> r.sumOf { it.ms } == 1300L }
        val today = LocalDate.now()
        // Only today has watch time, so the streak is 1 and the one watched video is the top
        // entry.
        val stats = StatsLogic.compute(rows, ctl.rawVideos.value, today)
        assertEquals(1300L, stats.todayMs)
        assertEquals(1, stats.streak)
        assertEquals("watched", stats.top.single().title)
        assertEquals(400L, dao.allHeat().single().ms)
        // The flush also wrote the heat entry from the map (400 ms) and the 12,000 ms position.
        assertEquals(12_000L, dao.byIds(listOf(v.id)).single().positionMs)
        // A flush while another mutation holds the lock writes nothing.
        app.dbHolder.mutationLock.withLock { assertFalse(ctl.flushBeforeLock(v.id, 100, emptyMap(), null)) }
    }

    @Test
    fun integrityCheckReportsALostFileOnce() = runBlocking<Unit> {
        stored("fine")
        val lost = stored("lost")
        val trashedLost = stored("trashedLost")
        ctl.delete(listOf(trashedLost.id))
        app.vault.delete(lost.id)
        app.vault.delete(trashedLost.id)
        val report = IntegrityChecker(app).run(deep = true)
        assertEquals(3, report.checked)
        // The deep check covers all three rows, trashed ones included, and reports each lost file
        // once.
        assertEquals(listOf("lost: файл потерян", "trashedLost: файл потерян"), report.problems.sorted())
    }
}
