/*
 * Drives the real library UI through Compose on a tall 411×1400 dp screen, tapping labels and menu
 * items as a user would. It checks both the visible text and the database rows read through
 * entries(). Each test starts from firstRun(), then imports files with add() or through the DAO
 * and vault directly. Imports, database writes and list updates finish asynchronously, so checks
 * wait with waitFor or rule.waitUntil. Titles come from the file name without its extension, which
 * is how the assertions name entries.
 */
package app.belnevex.vault.ui.library

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.isPhoto
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library's jobs from the start of the app, through the library screen and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class LibraryScreenTest : ScreensTestSupport() {
    @Before
    fun start() = firstRun()

    /**
     * Splitting into lines makes `x in shown()` a whole-line match, so "clip" does not match a
     * longer line containing it; substring checks use screen().contains instead.
     */
    private fun shown() = screen().lines()

    @Test
    fun importOfAVideoAndAPhotoAsksOnceForTheSameBytesAgain() {
        // These same bytes are imported again below under another name, so the duplicate prompt
        // appears.
        val clip = avi()
        tap("＋ Добавить")
        pick(picked("clip.avi", clip), picked("pic.png", png()))
        // The summary reads Added: 2 of 2 and must be dismissed before the list shows.
        waitFor("Добавлено: 2 из 2")
        tap("OK")
        waitFor("pic")
        assertTrue("clip" in shown())
        assertTrue(entries().getValue("pic").isPhoto)

        tap("＋ Добавить")
        pick(picked("again.avi", clip))
        // Identical bytes bring up the already-exists prompt; Skip leaves the count at 0 of 1 and
        // names the skipped file.
        waitFor("Такой файл уже есть")
        tap("Пропустить")
        waitFor("Добавлено: 0 из 1")
        assertTrue(screen().contains("Пропущены копии: again.avi"))
        assertEquals(setOf("clip", "pic"), entries().keys)
    }

    @Test
    fun searchSortAndFilter() {
        // avi(101) and avi(102) have different frame counts and so different bytes, which keeps
        // the duplicate prompt from interrupting add().
        add("beach.avi" to avi(101), "attic.avi" to avi(102), "cat.png" to png())
        type("bea")
        // The filter applies asynchronously, so the test waits for the non-matching title to leave
        // the list.
        rule.waitUntil(10_000) { "attic" !in shown() }
        assertTrue("beach" in shown())
        type("")
        tap("Дата добавления")
        tap("Название")
        tap("↓")
        // indexOf gives −1 for a missing line, so the range check also requires attic to be shown.
        // The expected order is attic, beach, cat.
        rule.waitUntil(10_000) { shown().let { it.indexOf("attic") in 0 until it.indexOf("beach") && it.indexOf("beach") < it.indexOf("cat") } }
        tap("Фото")
        rule.waitUntil(10_000) { "beach" !in shown() }
        assertTrue("cat" in shown())
    }

    @Test
    fun favouriteRenameTagAndMoveToAFolder() {
        add("beach.avi" to avi(101), "attic.avi" to avi(102))
        // Selection mode comes from the overflow menu, and the action tapped afterwards applies to
        // the items selected.
        menu("Выбрать"); tap("beach"); tap("★ В избранное")
        rule.waitUntil(10_000) { entries()["beach"]?.favorite == true }

        menu("Выбрать"); tap("beach"); tap("Переименовать")
        // tapLast picks the dialog's Save, which is the last matching clickable node.
        type("Sea"); tapLast("Сохранить")
        rule.waitUntil(10_000) { "Sea" in entries() }

        menu("Выбрать"); tap("Sea"); tap("Теги")
        type("trip, summer"); tapLast("Добавить")
        // Searching SUMMER finds the entry tagged summer, so tag search ignores case and the
        // comma-separated input became separate tags.
        type("SUMMER")
        rule.waitUntil(10_000) { "attic" !in shown() }
        assertTrue("Sea" in shown())
        type("")

        menu("Новая папка"); type("trips"); tapLast("Создать")
        // The folder typed as trips is listed as Trips.
        waitFor("Trips")
        menu("Выбрать"); tap("attic"); tap("В папку"); tapLast("Trips")
        rule.waitUntil(10_000) { entries()["attic"]?.collectionId != null }
        tap("Trips")
        rule.waitUntil(10_000) { "Sea" !in shown() }
        assertTrue("attic" in shown())
        // Only Sea was favourited, so the favourites filter shows it and hides attic.
        tap("★ Избранное")
        rule.waitUntil(10_000) { "Sea" in shown() && "attic" !in shown() }
    }

    @Test
    fun deleteToTrashRestoreAndDeleteForever() {
        add("clip.avi" to avi())
        // Trashing sets deletedAt rather than removing the row; the trash is then opened from its
        // toolbar icon.
        fun trashIt() {
            menu("Выбрать"); tap("clip"); tap("Удалить"); tapLast("В корзину")
            rule.waitUntil(10_000) { entries()["clip"]?.deletedAt != null }
            tapIcon("Корзина")
        }
        trashIt()
        // A newly trashed entry shows 30 days left.
        waitFor("осталось дней: 30")
        tap("Восстановить")
        waitFor("Корзина пуста")
        assertEquals(null, entries().getValue("clip").deletedAt)
        back()
        trashIt()
        // The second Delete is the confirmation dialog's button. Deleting forever removes both the
        // database row and the vault file.
        tap("Удалить"); tapLast("Удалить")
        waitFor("Корзина пуста")
        assertTrue(entries().isEmpty())
        assertTrue(app.vault.list().isEmpty())
    }

    @Test
    fun duplicatesAreFoundAndTheirCopiesTrashed() {
        // Two vault files are registered straight through the DAO with the same sha256, so the
        // duplicate finder groups them by that value.
        runBlocking {
            val dao = app.dbHolder.get().dao()
            for ((i, title) in listOf("first", "copy").withIndex()) {
                val f = app.vault.importFrom(avi().inputStream())
                dao.insert(VideoEntity(f.id, title, "$title.avi", 10_000, f.plainSize, i.toLong(), sha256 = "same"))
            }
        }
        menu("Найти дубликаты")
        waitFor("first — копий: 1")
        tap("Удалить копии")
        rule.waitUntil(10_000) { entries()["copy"]?.deletedAt != null }
        // Only the copy is trashed; first, inserted with i = 0, is kept.
        assertEquals(null, entries().getValue("first").deletedAt)
    }

    @Test
    fun exportOfASelectionAndAfterTheTrialOfEverything() {
        val clip = avi()
        add("clip.avi" to clip, "pic.png" to png())
        // A temporary folder serves as the export destination the user picks.
        val folder = Files.createTempDirectory("picked").toFile()

        menu("Выбрать"); tap("clip"); tap("Выгрузить"); tapLast("Выбрать папку")
        pickFolder(folder)
        waitFor("Готово: выгружено 1 из 1.")
        assertArrayEquals(clip, File(folder, "clip.avi").readBytes())
        // Only the selected clip is exported, and the photo stays behind.
        assertFalse(File(folder, "pic.png").exists())

        // After the clock moves 31 days on, the test unlocks again. The screen's Save action then
        // exports the whole library, 2 of 2.
        moveClock(Duration.ofDays(31))
        unlock()
        tap("Сохранить")
        pickFolder(folder)
        waitFor("Готово: выгружено 2 из 2.")
        assertTrue(File(folder, "pic.png").exists())
    }

    @Test
    fun backupReminderOnEveryFifthOpeningLeadsToSettings() {
        add("clip.avi" to avi())
        // commit() writes synchronously, so the stored count of 4 is in place before the next
        // opening, which is the fifth and shows the reminder.
        app.getSharedPreferences("settings", 0).edit().putLong("backup_notice_open_count", 4).commit()
        leaveAndReturn(); unlock()
        waitFor("Сделай резервную копию, чтобы фото и видео не пропали вместе с телефоном.")
        tap("Сделать")
        waitFor("Резервная копия")
        // The opening after that does not show the reminder.
        leaveAndReturn(); unlock()
        waitFor("clip")
        assertFalse(screen().contains("Сделай резервную копию"))
        assertNotNull(app.library.value)
    }
}
