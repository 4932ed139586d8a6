/*
 * Fills the library grid with one full-width header followed by one card per video.
 * LibStageGridContent captures the data, client and UI states when it is built, and does the work
 * only when it is invoked on a LazyGridScope. The header and the cells receive the same
 * MutableState references for the library and for playing, so a value written through either one
 * is the value the other reads. Empty items still produce the header, but no cards.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.grid.GridItemSpan
import app.belnevex.vault.App
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/** Content of the library grid. */
internal class LibStageGridContent(
    val items: List<RVideo>,
    val client: RemoteClient,
    val lib: RLib,
    val continueItems: List<RVideo>,
    val app: App,
    val phoneName: String,
    val scope: CoroutineScope,
    val libState: MutableState<RLib?>,
    val reloadState: MutableState<Int>,
    val planDlgState: MutableState<String?>,
    val planMsgState: MutableState<String?>,
    val mediaState: MutableState<GalleryFilter>,
    val mediaMenuState: MutableState<Boolean>,
    val filterState: MutableState<String>,
    val sortState: MutableState<RSort>,
    val ascState: MutableState<Boolean>,
    val continueCollapsedState: MutableState<Boolean>,
    val numbers: Map<String, Int>,
    val blur: Boolean,
    val thumbCache: LibStageThumbCache,
    val playingState: MutableState<Pair<List<RVideo>, Int>?>,
    val photosState: MutableState<Pair<List<RVideo>, String>?>,
) : (LazyGridScope) -> Unit {

    /**
     * The LazyGridScope is the only value not captured at construction. Every other value is
     * passed through unchanged.
     */
    override fun invoke(gridScope: LazyGridScope) {
        libStageGridContent(items, client, lib, continueItems, app, phoneName, scope, libState, reloadState,
            planDlgState, planMsgState, mediaState, mediaMenuState, filterState, sortState, ascState, continueCollapsedState,
            numbers, blur, thumbCache, playingState, photosState, gridScope)
    }
}

/**
 * The header across all columns (states in the header's order: library, reload, plan dialog, plan
 * message, media filter, its menu, folder filter, sort, order, continue collapsed), then one card
 * per video, opening the player or the photo viewer.
 */
private fun libStageGridContent(
    items: List<RVideo>, client: RemoteClient, lib: RLib, continueItems: List<RVideo>, app: App, phoneName: String,
    scope: CoroutineScope, libState: MutableState<RLib?>, reloadState: MutableState<Int>, planDlgState: MutableState<String?>,
    planMsgState: MutableState<String?>, mediaState: MutableState<GalleryFilter>, mediaMenuState: MutableState<Boolean>,
    filterState: MutableState<String>, sortState: MutableState<RSort>, ascState: MutableState<Boolean>,
    continueCollapsedState: MutableState<Boolean>, numbers: Map<String, Int>, blur: Boolean, thumbCache: LibStageThumbCache,
    playingState: MutableState<Pair<List<RVideo>, Int>?>, photosState: MutableState<Pair<List<RVideo>, String>?>,
    gridScope: LazyGridScope,
) {
    // The argument order differs from libStageGridContent's: items sits between filterState and
    // sortState, and photosState is not given to the header.
    val header = LibStageHeader(client, lib, continueItems, app, phoneName, scope, libState, reloadState, planDlgState,
        planMsgState, mediaState, mediaMenuState, filterState, items, sortState, ascState, continueCollapsedState, numbers,
        blur, thumbCache, playingState)
    // maxLineSpan makes the header cover every column, whatever the column count. It is added
    // first, so it always precedes the cards.
    gridScope.item(span = { GridItemSpan(maxLineSpan) }) { with(header) { Content() } }
    // items is passed twice, in the first and seventh positions, and one LibStageItem instance
    // serves every cell.
    val cell = LibStageItem(items, client, lib, blur, thumbCache, scope, items, numbers, libState, photosState, playingState)
    // Adds one cell per index from 0 until items.size. Each cell's key comes from
    // LibStageKeyByIndex, given the id selector and the same list.
    gridScope.items(items.size, key = LibStageKeyByIndex({ it.id }, items)) { cell.invoke(this, it) }
}
