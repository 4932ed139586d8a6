/*
 * Exercises the screens the library opens: the video player and its moments, the auto-player's
 * best and smart plans, the photo viewer and the statistics. Tests import with add() and drive
 * playback with play(), which advances the device and Compose clocks in 100 ms steps. Results are
 * then read straight from the DAO through the helpers below. Position, watch time and moments are
 * written asynchronously, so checks wait with rule.waitUntil.
 */
package app.belnevex.vault.ui.library

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the library opens: the player with its moments, the auto-player's plans, the photo viewer and the statistics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PlaybackScreensTest : ScreensTestSupport() {
    @Before
    fun start() = firstRun()

    /**
     * dbHolder is read on each use, so each call gets the DAO of the database currently held.
     */
    private val dao get() = app.dbHolder.get().dao()
    /**
     * Moment positions are sorted ascending, so destructuring yields the earlier one first.
     */
    private fun moments() = runBlocking { dao.allMoments() }.map { it.positionMs }.sorted()
    /**
     * Sums one video's watched ms over all days, from the first value the watch-days flow emits.
     */
    private fun watched(id: String) = runBlocking { dao.watchDays().first() }.filter { it.videoId == id }.sumOf { it.ms }

    @Test
    fun playingAVideoSavesItsPositionAndWatchTime() {
        add("clip.avi" to avi())
        tap("clip")
        waitFor("Метки")
        play(3_000)
        back()
        // The position is saved on leaving the player, so the test waits for it after back().
        rule.waitUntil(10_000) { entries().getValue("clip").positionMs > 0 }
        val clip = entries().getValue("clip")
        assertTrue(watched(clip.id) > 0)
    }

    @Test
    fun aMomentIsAddedJumpedToAndDeleted() {
        add("clip.avi" to avi())
        tap("clip")
        play(1_500)
        tap("Метки")
        waitFor("Меток пока нет. Нажми «Отметить момент», чтобы запомнить место в видео.")
        tap("Отметить момент")
        rule.waitUntil(10_000) { moments().size == 1 }
        tap("Закрыть")
        play(1_500)
        // A second mark where the video is now, later than the first.
        tap("Метки")
        tap("Отметить момент")
        rule.waitUntil(10_000) { moments().size == 2 }
        val (first, later) = moments()
        assertTrue(later > first)
        // The regex finds the first moment row in the screen text, whose time and label are each
        // m:ss under ten seconds. Tapping it jumps there, so the saved position lands between the
        // two marks.
        tap(Regex("0:0\\d  Метка 0:0\\d").find(screen())!!.value)
        back()
        rule.waitUntil(10_000) { entries().getValue("clip").positionMs in first until later }

        tap("clip")
        tap("Метки")
        // ✕ on the last row deletes the later moment and leaves only first.
        tapLast("✕")
        rule.waitUntil(10_000) { moments() == listOf(first) }
    }

    @Test
    fun bestAndSmartPlansPlayInTheAutoPlayer() {
        // A minute long, so that two 3 s moments always fit beside each other.
        add("clip.avi" to avi(600))
        tap("clip")
        // 4.5 s of play covers more than one 3 s piece, so the check waits until at least 3000 ms
        // of heat is stored.
        play(4_500)
        back()
        rule.waitUntil(10_000) { runBlocking { dao.allHeat() }.sumOf { it.ms } >= 3_000 }

        tapIcon("Включить лучшее")
        tap("Смотреть")
        // One best piece exists, hence 1/1; the smart plan built from 3 s pieces has two, hence
        // 1/2 below.
        waitFor("Лучшее 1/1: clip")
        play(1_000)
        back()
        tapIcon("Умный подбор")
        tap("3с")
        tap("Собрать и смотреть")
        waitFor("Лучшее 1/2: clip")
    }

    @Test
    fun photoViewerPagesThroughThePhotos() {
        // Different sizes give different bytes, so both photos are imported.
        add("a.png" to png(40, 30), "b.png" to png(30, 40))
        tap("a")
        // Opening a shows 2 / 2, and ← moves to b at 1 / 2, so a sits second in the viewer's
        // order.
        waitFor("2 / 2")
        assertFalse(screen().contains("Не удалось открыть фото"))
        tap("←")
        waitFor("1 / 2")
        assertTrue("b" in screen().lines())
        back()
        waitFor("Файлов: 2")
    }

    @Test
    fun statsShowWatchTimeAndTheTopListOpensAVideo() {
        add("clip.avi" to avi())
        val clip = entries().getValue("clip")
        // 125 000 ms is 2 min 5 s, which the statistics show as 2 мин.
        runBlocking { app.library.value!!.addWatch(clip.id, 125_000) }
        menu("Статистика")
        waitFor("1. clip")
        assertTrue(screen().contains("2 мин"))
        tap("1. clip")
        waitFor("Метки")
        // The default avi() has 100 frames at 10 fps, so the player shows a 10 s length.
        assertTrue(screen().contains("0:00 / 0:10"))
    }
}
