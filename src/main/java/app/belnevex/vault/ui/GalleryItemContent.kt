package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.belnevex.vault.remote.RemoteClient

/**
 * The per-item tile content of the gallery grid: a [GCard] whose click action is
 * remembered per list and item.
 */
internal class GalleryItemContent(
    private val items: List<GalleryItem>,
    private val client: RemoteClient,
    private val cache: GalleryImageCache,
    private val list: List<GalleryItem?>,
    private val videoDelegate: MutableState<GalleryItem?>,
    private val photoDelegate: MutableState<GalleryItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The tile is read from items, not from list; an index beyond items throws.
        val item = items[index]
        // Keyed on list and item only, so the action is rebuilt when either changes; new delegate
        // states alone reuse the old action.
        val onClick = remember(list, item) {
            galleryItemAction(
                item = item,
                items = list,
                videoDelegate = videoDelegate,
                photoDelegate = photoDelegate,
            )
        }
        GCard(
            client = client,
            item = item,
            cache = cache,
            onClick = onClick,
        )
    }
}

/** Opens the tapped item: a video into the video state, a photo into the photo state. */
private fun galleryItemAction(
    item: GalleryItem,
    items: List<GalleryItem?>,
    videoDelegate: MutableState<GalleryItem?>,
    photoDelegate: MutableState<GalleryItem?>,
): () -> Unit = {
    if (item.video) videoDelegate.value = item else photoDelegate.value = item
}
