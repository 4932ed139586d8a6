package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope

/** Content of the library grid. */
class LibStageGridContent(
    val items: List<*>,
    val client: RemoteClient,
    val lib: RLib,
    val otherItems: List<*>,
    val app: App,
    val text: String,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>,
    val tenthState: MutableState<*>,
    val map: Map<*, *>,
    val flag: Boolean,
    val thumbCache: ThumbCache,
    val eleventhState: MutableState<*>,
    val twelfthState: MutableState<*>,
) : (LazyGridScope) -> Unit {

    /**
     * Called by the lazy grid with its scope. Every captured value is forwarded in constructor
     * order, with the scope last. The states are the caller's own objects, so writes through them
     * reach the enclosing composition.
     */
    override fun invoke(gridScope: LazyGridScope) {
        libStageGridContent(items, client, lib, otherItems, app, text, scope, firstState, secondState,
            thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, ninthState, tenthState,
            map, flag, thumbCache, eleventhState, twelfthState, gridScope)
    }
}
