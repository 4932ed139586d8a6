/*
 * Checks, under Robolectric, small rules that several screens depend on by calling each rule's
 * function or click handler directly, without rendering a screen. Lifecycle, Compose state and
 * callbacks are built by hand, so each outcome is read straight from a counter, a MutableState or
 * a returned list. The two store tests use testApp(). The buying test runs the click inside
 * runBlocking, so the purchase coroutine it launches has finished before the last checks.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.RenameLogic
import app.belnevex.vault.library.VideoItem
import app.belnevex.vault.testApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rules of the screens that jobs rest on: unlock gate, photo panning, batch rename, the Premium buttons. */
@RunWith(RobolectricTestRunner::class)
class UiRulesTest {

    @Test
    fun unlockRunsOnlyOnceTheScreenIsStarted() {
        // createUnsafe skips the main-thread check, so the test thread can set states directly;
        // the object exposes the registry so the test can move it.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry.createUnsafe(this)
            override val lifecycle: Lifecycle get() = registry
        }
        var unlocked = 0
        owner.registry.currentState = Lifecycle.State.CREATED
        // In CREATED the gate refuses: run returns false and the block is not called. Once the
        // state is STARTED it returns true and the block runs exactly once.
        assertFalse(UnlockGate.run(owner.lifecycle) { unlocked++ })
        assertEquals(0, unlocked)
        owner.registry.currentState = Lifecycle.State.STARTED
        assertTrue(UnlockGate.run(owner.lifecycle) { unlocked++ })
        assertEquals(1, unlocked)
    }

    @Test
    fun photoPansOnlyWhereTheZoomedPhotoOverhangsTheView() {
        // The expected values fit a 2000×1000 photo into a 1080×1920 view. The fit scale
        // min(1080/2000, 1920/1000) = 0.54 gives 1080×540, and zoom 2 gives 2160×1080. The photo
        // then overhangs by (2160−1080)/2 = 540 on each side horizontally and not at all
        // vertically.
        val b = PhotoPanBounds.fit(1080, 1920, 2000, 1000, 2f)
        assertEquals(540f, b.horizontal, 0.01f)
        assertEquals(0f, b.vertical, 0f)
        // Clamping keeps an offset within ±bound: 900 is cut to 540, and −300 becomes 0 where
        // there is no overhang.
        assertEquals(540f, b.clampX(900f), 0.01f)
        assertEquals(0f, b.clampY(-300f), 0f)
        // No zoom beyond fit, a broken size or scale: the photo stays centred.
        assertEquals(PhotoPanBounds(0f, 0f), PhotoPanBounds.fit(1080, 1920, 2000, 1000, 1f))
        assertEquals(PhotoPanBounds(0f, 0f), PhotoPanBounds.fit(1080, 0, 2000, 1000, 2f))
        assertEquals(PhotoPanBounds(0f, 0f), PhotoPanBounds.fit(1080, 1920, 2000, 1000, Float.NaN))
    }

    @Test
    fun batchRenameNumbersInTheChosenOrderWithinTheWidthLimits() {
        // Each item has an id, a title and a number that the DATE_ADDED order follows (c=1, b=2,
        // a=3).
        val items = listOf(RenameLogic.Item("b", "beta", 2), RenameLogic.Item("a", "Alpha", 3), RenameLogic.Item("c", "alpha", 1))
        // The padded prefix is trimmed, start −5 is raised to 0 and 9 digits are cut to 6. Titles
        // sort Alpha, alpha, beta, so a, c and b get 000000 to 000002.
        assertEquals(
            listOf("a" to "Trip Alpha 000000", "c" to "Trip alpha 000001", "b" to "Trip beta 000002"),
            RenameLogic.apply(items, RenameLogic.Params(RenameLogic.Scheme.TITLE_NUMBER, prefix = " Trip ", start = -5, digits = 9)),
        )
        // With a blank prefix and zero digits, the names are bare unpadded numbers counted from 1
        // in date order, with no title.
        assertEquals(
            listOf("c" to "1", "b" to "2", "a" to "3"),
            RenameLogic.apply(items, RenameLogic.Params(order = RenameLogic.Order.DATE_ADDED, prefix = "  ", digits = 0)),
        )
    }

    @Test
    fun aTapPlaysFromTheWholeListUnlessSelectingAndALongPressSelects() {
        // Each item takes its id as title, file stem and sha256, so the items differ only by id.
        fun item(id: String) = VideoItem(VideoEntity(id, id, "$id.mp4", 1000, 10, 1, sha256 = id), emptyList())
        val items = mutableStateOf(listOf(item("a"), item("b")))
        val selected = mutableStateOf(setOf<String>())
        var played: Pair<String, List<String>>? = null
        val onPlay = { v: VideoEntity, queue: List<VideoEntity> -> played = v.id to queue.map { it.id } }
        // Outside selection, tapping b plays b with the whole list a, b as its queue.
        LibraryItemClick(false, items.value[1], onPlay, selected, items)()
        assertEquals("b" to listOf("a", "b"), played)
        played = null
        // In selection mode a tap toggles the item instead of playing it: this tap adds a, a later
        // tap on a removes it again, and nothing is played.
        LibraryItemClick(true, items.value[0], onPlay, selected, items)()
        LibraryItemToggle(items.value[1], selected)()
        assertEquals(setOf("a", "b"), selected.value)
        LibraryItemClick(true, items.value[0], onPlay, selected, items)()
        assertEquals(setOf("b"), selected.value)
        assertEquals(null, played)
    }

    @Test
    fun buyingFromAnUnpaidStoreShowsTheFailureAndFreesTheButtons() {
        val app = testApp()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).get()
        val busy = mutableStateOf(false)
        val buying = mutableStateOf(false)
        val msg = mutableStateOf<String?>(null)
        val login = mutableStateOf(true)
        runBlocking {
            BuyButtonsBuyClick(app, this, busy, buying, msg, login, activity)()
            // While the store has the screen, both buttons wait and the app does not lock for it.
            assertTrue(busy.value && buying.value && app.session.externalUi)
            // Starting a purchase withdraws the offer of the store login.
            assertFalse(login.value)
        }
        // runBlocking has waited for the purchase that the click launched.
        assertTrue(msg.value!!.startsWith("Оплата не прошла: "))
        assertFalse(busy.value || buying.value || app.session.externalUi)
    }

    @Test
    fun aCheckThatCannotReadTheStoreOffersTheStoreLogin() = runBlocking<Unit> {
        val app = testApp()
        val msg = mutableStateOf<String?>(null)
        val login = mutableStateOf(false)
        val busy = mutableStateOf(true)
        // With testApp's store unreadable, the restore check ends with checkedMessage(null),
        // offers the store login and clears busy.
        BuyButtonsRestoreAction(app, msg, login, busy)()
        assertEquals(checkedMessage(null), msg.value)
        assertTrue(login.value)
        assertFalse(busy.value)
    }
}
