package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.belnevex.vault.App
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.VideoItem

// List content of the library screen; the captured values are passed on to the content builder.
internal class LibraryListContent(
    private val items: State<List<VideoItem>>,
    private val app: App,
    private val numbers: Map<String, Int>,
    private val selecting: Boolean,
    private val onPlay: (VideoEntity, List<VideoEntity>) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val numOn: State<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Argument order must match listItems, with the scope last; the same captured values are
        // forwarded on every invocation.
        listItems(items, app, numbers, selecting, onPlay, selected, numOn, scope)
    }
}

/** The library as a list: the grid's cards, each across the full width. */
private fun listItems(
    items: State<List<VideoItem>>, app: App, numbers: Map<String, Int>, selecting: Boolean,
    onPlay: (VideoEntity, List<VideoEntity>) -> Unit, selected: MutableState<Set<String>>, numOn: State<Boolean>,
    scope: LazyListScope,
) {
    scope.items(items.value, key = { it.video.id }) {
        LibraryCard(app, it, items, numbers, numOn, selecting, onPlay, selected, Modifier.fillMaxWidth())
    }
}
