package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapter from a tile span function to the `span = { index -> ... }` shape LazyGrid
 * requires, indexing into the list.
 */
internal class GallerySpanByIndex(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<GalleryItem?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span function runs as an extension on the grid's scope, so it can read line span; index
     * must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
